/*
 * Holds fixed drawing settings in one object: positions, sizes, timings, on/off flags and style
 * names, grouped by the part of the screen they tune. Most are const val, so the compiler copies
 * each value into every place that reads it, and changing one means rebuilding that code too.
 * places, face_cast and panel_lights are ordinary arrays, read at run time. Nothing here holds
 * changing state or needs calls in any order.
 */
package com.solvetix.tv.games.lolbrick

/**
 * Tuning values for how the game is drawn.
 */
object TWEAKS {
    // -- Corners --
    const val corner_x = 0.55f
    const val corner_y = -3.95f
    const val corner_name_left = 0.2f

    const val next_x = 7.75f
    const val next_y = -5.35f

    const val score_x = 2.34f
    const val score_y = 18.85f

    // -- NEXT / score look --
    const val next_height = 2.9f
    const val next_width = 2.9f
    const val next_cell = 0.7f
    const val next_label_x = 8.75f
    const val next_label_y = -1.25f
    const val next_label_under = true
    const val next_tab = true
    const val score_size = 0.92f

    // -- Pilot faces --
    const val face_x = 0.2f
    const val face_y = -3.05f
    const val face_size = 3.2f
    const val face_flash = 0.34f
    const val out_blast = true
    const val out_blast_time = 1.5f
    const val out_face_at = 0.5f

    // -- Place corners --
    const val corner_place = 2.35f
    const val corner_head_y = -1.6f

    // -- Body --
    const val body_x = 1.85f
    const val body_feet = 5.3f
    const val body_height = 6.0f
    const val body_fps = 8.0f

    // -- Toys --
    const val toy_size = 4.9f
    const val attack_girl = true
    const val attack_girl_time = 1.9f

    // -- Character / interface controls --
    const val head_y = -2.0f
    const val head_gap = 0.30f
    const val head_gap_tight = 0.18f
    const val head_clear = 0.25f
    const val head_squeeze = 0.74f
    const val head_name_size = 1.4f
    const val name_y = -2.3f
    const val name_size = 1.3f
    const val name_max = 7.1f
    const val place_y = -0.85f
    const val place_size = 0.65f
    const val place_beside = true
    const val place_corner = true
    const val place_show = true
    const val place_small = 0.9f
    const val place_tilt = -9.0f
    const val place_whump = 2.3f
    const val place_whump_time = 0.6f
    const val place_big = 1.75f
    const val place_beat = 0.16f
    const val place_beat_every = 1.15f

    /**
     * Holds four labels, so any index from 0 to 3 works, and 4 or more throws
     * ArrayIndexOutOfBoundsException. face_cast and panel_lights also hold four entries each.
     */
    val places = arrayOf(
        "1st", "2nd", "3rd", "4th"
    )

    val face_cast = arrayOf("soldier", "glam", "goon", "dj")

    /**
     * This is plain text, so the compiler does not check its spelling. The same holds for
     * backdrop, smoke_look, frame_style, cast, floor_light, mecha, icons and fx_art.
     */
    const val name_align = "left"

    const val name_x = -0.27f
    const val place_x = -0.27f

    // -- Juice --
    const val next_centre = true
    const val card_speed = 0.45f

    // -- Signature --
    const val signature = true
    const val sig_fire = 2.6f
    const val sig_cycle = 18.0f
    const val stash_size = 2.7f
    const val score_word = true
    const val score_word_size = 0.62f
    const val score_word_gap = 0.22f
    const val score_left = -0.27f

    // -- Powers on the board --
    const val power_objects = true
    const val power_spin_fps = 12f
    const val power_spin_fps_calm = 3f
    const val power_size = 1.08f
    const val power_bob = 0.06f

    // -- Backdrop --
    const val backdrop = "hangar"
    const val backdrop_fps = 14.0f
    const val pinup_opacity = 0.85f
    const val glass_opacity = 0.65f
    const val backdrop_dim = 0.0f

    // -- Smoke --
    const val smoke_look = "soft"
    const val smoke_blend = 0.22f

    // -- 3D text --
    const val text_3d = true

    // -- Frame & panel --
    const val frame_style = "premium"
    const val frame_seam_strength = 0.45f
    const val panel_side_width = 0.38f
    const val panel_sheen_strength = 0.24f
    const val panel_contact_shadow_blur = 0.42f
    /**
     * Each colour is a "#RRGGBB" hex string kept as text, so it has to be parsed wherever it is
     * read, and the same four-entry index range applies.
     */
    val panel_lights = arrayOf(                 // one colour per seat
        "#3FB4F2", "#FF6F82", "#74D14A", "#FFC62E"
    )
    const val frame_lip_width = 0.3f
    const val frame_inner_shadow_strength = 0.32f
    const val frame_inner_shadow_depth = 0.55f
    const val frame_contrast = 0.22f

    // -- Cast & crew --
    const val cast = "anime"
    const val floor_light = "panel"
    const val mecha = "anime"
    const val mecha_scale = 1.3f
    const val crew_height = 250.0f
    const val crew_x = -62.0f

    // -- Art styles --
    const val icons = "anime"
    const val fx_art = "manga"
}
