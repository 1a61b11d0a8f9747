#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin
# copied every AAR to target/aar/<artifactId>.aar; unzipped here to target/aars/<artifactId>/.
#  - unzips each AAR's classes.jar (and libs/*.jar) into target/classes, so that
#    kotlinc, javac and surefire see them (Maven never puts an AAR on a class path)
#  - runs aapt (v1) once over app res + every AAR res: writes R.java for app.wi.lakhanipilgrimage and
#    for every library package (--extra-packages), and target/resources.ap_ for Robolectric
set -euo pipefail
BASEDIR="$1"; TARGET="$2"; FRAMEWORK_RES="$3"
AARS="$TARGET/aars"
CLASSES="$TARGET/classes"
RGEN="$TARGET/generated-sources/r"
mkdir -p "$CLASSES" "$RGEN"
rm -rf "$AARS"; mkdir -p "$AARS"
for a in "$TARGET"/aar/*.aar; do
  n=$(basename "$a" .aar)
  unzip -qo "$a" -d "$AARS/$n"
done

ASSETS="$TARGET/merged-assets"
rm -rf "$ASSETS"; mkdir -p "$ASSETS"
[ -d "$BASEDIR/src/main/assets" ] && cp -r "$BASEDIR/src/main/assets/." "$ASSETS/"
res_args=(-S "$BASEDIR/src/main/res")
pkgs=()
for d in "$AARS"/*/; do
  d="${d%/}"
  if [ -f "$d/classes.jar" ]; then
    unzip -qo "$d/classes.jar" -d "$CLASSES"
  fi
  if [ -d "$d/libs" ]; then
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$CLASSES"; done
  fi
  if [ -d "$d/assets" ]; then cp -rn "$d/assets/." "$ASSETS/"; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

rm -rf "$RGEN"; mkdir -p "$RGEN"
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -A "$ASSETS" \
  -I "$FRAMEWORK_RES" \
  -J "$RGEN" \
  --extra-packages "$extra" \
  -F "$TARGET/resources.ap_"
