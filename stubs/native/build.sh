#!/bin/bash
# builds the native stand-ins (stubs/native/*.c) into the folder given
set -e
out="$1"; mkdir -p "$out"
jh="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}"
for c in "$(dirname "$0")"/*.c; do
  [ -e "$c" ] || continue
  n=$(basename "$c" .c)
  libs=""; [ "$n" = ppharupdf ] && libs="-lhpdf"
  gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$out/lib$n.so" "$c" $libs -lm
done
