#!/usr/bin/env bash
# Called by Maven before compiling: unpacks the androidx AARs (their classes onto the class path,
# their res/ for aapt), then packages our resources with theirs into target/resources.ap_ and
# writes the AARs' R classes. The committed se/talvitec/mumla/R.java is kept: public.xml pins
# every resource to its id there.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/aapt
mkdir -p "$target/classes" "$target/test-classes" "$target/aar/unpacked" "$gen"
res=()
pkgs=()
for scope in main test; do
  out=$target/classes
  [ "$scope" = test ] && out=$target/test-classes
  for f in "$target/aar/$scope"/*.aar; do
    [ -f "$f" ] || continue
    d=$target/aar/unpacked/$(basename "$f" .aar)
    if [ ! -d "$d" ]; then
      unzip -qo "$f" -d "$d"
      # aapt1 does not know the <id name="x"/> shorthand.
      [ -d "$d/res" ] && find "$d/res" -path '*values*' -name '*.xml' \
        -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    if [ "$scope" = main ] && [ -d "$d/res" ]; then
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
# The framework that aapt compiles against (API 29) lacks the "microphone" service type.
sed 's/ android:foregroundServiceType="microphone"//' "$base/src/main/AndroidManifest.xml" > "$target/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$target/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" \
  -J "$gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -f "$gen/se/talvitec/mumla/R.java"
