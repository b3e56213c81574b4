#!/usr/bin/env bash
# Run by Maven (antrun, phase generate-sources) after maven-dependency-plugin copied the AARs to
# <target>/aars/main (compile+runtime scope) and <target>/aars/test (test scope). It
#   1. unzips every AAR into <target>/aars/<scope>/<name>/
#   2. unzips each AAR's classes.jar (and libs/*.jar) into <target>/classes or <target>/test-classes,
#      which Maven puts first on every class path (kotlinc, javac, surefire);
#   3. compiles the app's res/ and every AAR's res/ with Debian's aapt2 and links them against
#      framework-res.apk: R.java for the app and every library package -> <target>/generated-sources/r,
#      resources .ap_ (binary manifest + resources.arsc + res/) -> <target>/app.ap_
#   4. writes com/android/tools/test_config.properties, which tells Robolectric where these are.
# Needs: apt-get install aapt android-framework-res unzip      (the aapt package ships aapt2)
# Usage: android-res.sh <src/main dir> <target dir>
set -euo pipefail
main=$1 target=$2
fw=/usr/share/android-framework-res/framework-res.apk   # Debian package android-framework-res (API 29)
command -v aapt2 >/dev/null && [ -f "$fw" ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }

flat=$target/aapt2 && rm -rf "$flat" && mkdir -p "$flat"
overlays=() pkgs=()
for scope in main test; do
  [ "$scope" = main ] && classes=$target/classes || classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$classes"; done
    [ "$scope" = main ] && [ -d "$d/res" ] || continue
    # framework-res is API 29: drop library res for API 30+ (material's values-v31 -> @android:color/system_*)
    find "$d/res" -mindepth 1 -maxdepth 1 -type d -regextype egrep -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
    aapt2 compile --dir "$d/res" -o "$flat/$(basename "$d").zip"
    overlays+=(-R "$flat/$(basename "$d").zip")
    # a library whose R.txt is non-empty has code that reads <its package>.R
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
aapt2 compile --dir "$main/res" -o "$flat/app.zip"
# numeric view ids keep their values: pin every field of ViewIds.java (name = 0x7f09....) in a generated public.xml
pub=$target/generated-res/values && mkdir -p "$pub"
{ echo '<resources>'
  sed -nE 's/.*\b([A-Za-z_][A-Za-z0-9_]*)\s*=\s*(21[0-9]{8})\s*;.*/\1 \2/p' "$main/java/app/lock/ViewIds.java" |
    while read -r name value; do printf '  <public type="id" name="%s" id="0x%x"/>\n' "$name" "$value"; done
  echo '</resources>'; } > "$pub/public.xml"
aapt2 compile "$pub/public.xml" -o "$flat/"

gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
# overlays: on a clash the last -R wins, so the app's own res last
aapt2 link -I "$fw" --manifest "$main/AndroidManifest.xml" --auto-add-overlay \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  "${overlays[@]}" -R "$flat/app.zip" -R "$flat/values_public.arsc.flat" --java "$gen" -o "$target/app.ap_" \
  -A "$main/assets"   # fonts the custom views load by name (Robolectric reads assets from this .ap_)

# Robolectric's binary resources mode reads this from the test class path
cfg=$target/test-classes/com/android/tools
mkdir -p "$cfg"
printf '%s\n' "android_merged_manifest=$main/AndroidManifest.xml" \
  "android_resource_apk=$target/app.ap_" "android_custom_package=co.sybera.app" > "$cfg/test_config.properties"
