#!/usr/bin/env bash
# Unpacks each AAR that Maven copied, puts its classes in the class output, then runs Debian's aapt over
# the app's resources and the AARs': R.java for the app and the AARs' packages, and the resource APK
# that Robolectric reads.
# usage: aapt.sh <dir of the copied AARs> <build dir> <class output dir>
set -eu
aars=$1 out=$2 classes=$3
top=$(cd "$(dirname "$0")/../.." && pwd)
args=() pkgs=()
mkdir -p "$classes" "$out/generated-sources/r"
for aar in "$aars"/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'; done
  fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  args+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
[ -d "$top/src/main/assets" ] && args+=(-A "$top/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/happypig.ap_" ${extra:+--extra-packages "$extra"}
