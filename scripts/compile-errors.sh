#!/usr/bin/env bash
# Developer aid: compiles the main sources and prints kotlinc's errors, one a line, paths shortened.
# Usage: scripts/compile-errors.sh [build dir, default target] [skip dirs, e.g. games/acro,games/doodle] [filter regex]
cd "$(dirname "$0")/.."
DIR=${1:-target}; SKIP=${2:-}; FILTER=${3:-.}
mvn -B -o -q -Dbuild.dir="$DIR" -Dskip.dirs="$SKIP" compile > "$DIR.compile.log" 2>&1
grep -E '^\[ERROR\] file:' "$DIR.compile.log" | sed -E 's#^\[ERROR\] file://##; s#.*/src-built/main/##; s#.*/stubs/src/#stubs/#' | awk '!seen[$0]++' | grep -E "$FILTER"
grep -qE 'BUILD FAILURE|\[ERROR\]' "$DIR.compile.log" || echo "compile ok"
