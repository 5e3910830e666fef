#!/usr/bin/env bash
# Run by exec-maven-plugin at generate-sources (pom.xml) with the project's folder as $1. It makes:
#  - R.java for the app package, EXTRA_R_PACKAGES and every AAR package (one res set, one id space)
#  - target/android/resources.ap_ : the resource apk Robolectric loads (resources and assets)
#  - the classes of each AAR (copied by maven-dependency-plugin) in target/classes, or in
#    target/test-classes for test-only AARs
# Needs Debian's aapt, android-framework-res and unzip (.ci/run installs them).
set -euo pipefail
BASE=$1 MAIN=$1/src/main OUT=$1/target/android R_DIR=$1/target/generated-sources/r
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$OUT" "$R_DIR" "$BASE/target/classes" "$BASE/target/test-classes"
shopt -s nullglob

explode() { # AAR folder, where to unzip each
  mkdir -p "$2"
  for f in "$1"/*.aar; do
    local d=$2/$(basename "$f" .aar)
    if [ ! -f "$d/.stamp" ] || [ "$f" -nt "$d/.stamp" ]; then
      rm -rf "$d"; unzip -q -o "$f" -d "$d"
      # aapt v1 rejects aapt2's <id name="x"/>
      if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      fi
      touch "$d/.stamp"
    fi
  done
}
explode "$BASE/target/aar" "$OUT/aar"
explode "$BASE/target/aar-test" "$OUT/aar-test"

res_args=(-S "$MAIN/res") pkgs=$EXTRA_R_PACKAGES
for d in "$OUT"/aar/*/; do
  if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    pkgs=$pkgs:$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')
  fi
done

rm -rf "$R_DIR"/* "$OUT/resources.ap_"
aapt package -f -m --auto-add-overlay -M "$MAIN/AndroidManifest.xml" -I "$FRAMEWORK_RES" \
  "${res_args[@]}" -A "$MAIN/assets" --extra-packages "$pkgs" -J "$R_DIR" -F "$OUT/resources.ap_"

extract() { # destination, unzipped AARs
  local dest=$1; shift
  for d in "$@"; do
    for j in "$d"classes.jar "$d"libs/*.jar; do if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi; done
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
}
extract "$BASE/target/classes" "$OUT"/aar/*/
extract "$BASE/target/test-classes" "$OUT"/aar-test/*/
