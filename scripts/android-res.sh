#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources.
#  1. unpacks every AAR that maven-dependency-plugin:copy-dependencies put in
#     target/aar/main (compile scope) and target/aar/test (test scope),
#  2. copies each AAR's classes.jar (+ libs/*.jar) contents into
#     target/classes (main) or target/test-classes (test), so they are on the
#     compile and test class path without any extra dependency declaration,
#  3. runs Debian's aapt over the app's res + every AAR's res, writing R.java
#     for the app package and every library package, and target/resources.ap_
#     (the binary resource table + compiled xml that Robolectric loads).
set -euo pipefail

BASEDIR=$(cd "${1:-.}" && pwd)
T="$BASEDIR/target"
MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
APP_RES="$BASEDIR/src/main/res"
APP_ASSETS="$BASEDIR/src/main/assets"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

unpack_aars() { # $1 = dir of .aar files, $2 = class output dir
  local src=$1 out=$2 aar name dir
  mkdir -p "$out"
  [ -d "$src" ] || return 0
  for aar in "$src"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$T/aars/$name"
    if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      (cd "$dir" && jar xf "$aar")
      touch "$dir/.done"
    fi
    for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$j" ] || continue
      (cd "$out" && jar xf "$j")
    done
    rm -rf "$out/META-INF/MANIFEST.MF"
  done
}

unpack_aars "$T/aar/main" "$T/classes"
unpack_aars "$T/aar/test" "$T/test-classes"

# res folders and packages of the compile-scope AARs
RES_ARGS=()
PKGS=()
for aar in "$T/aar/main"/*.aar; do
  [ -e "$aar" ] || continue
  dir="$T/aars/$(basename "$aar" .aar)"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f -print -quit)" ]; then
    RES_ARGS+=(-S "$dir/res")
  fi
  # a library needs its own R class when its R.txt names any resource
  if [ -s "$dir/R.txt" ] || { [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f -print -quit)" ]; }; then
    PKGS+=("$pkg")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

GEN="$T/generated-sources/r"
rm -rf "$GEN"; mkdir -p "$GEN"
ASSET_ARGS=()
[ -d "$APP_ASSETS" ] && ASSET_ARGS=(-A "$APP_ASSETS")

"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -S "$APP_RES" "${RES_ARGS[@]}" \
  "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  --extra-packages "$EXTRA" \
  -J "$GEN" \
  -F "$T/resources.ap_"
echo "android-res: R.java for $(find "$GEN" -name R.java | wc -l) packages, $(du -h "$T/resources.ap_" | cut -f1) resources.ap_"
