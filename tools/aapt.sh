#!/usr/bin/env bash
# Runs Debian's aapt2: R.java for the app and every AAR package, and resources.ap_ for Robolectric.
# The ids in R$id.java are pinned (public.xml) so that R.id keeps their values.
set -eu
app=$1; libs=$2; pkg=$3
out=$app/target
res=$out/res-merged
flat=$out/aapt2-flat
rm -rf "$res" "$out/generated-sources/r"; mkdir -p "$out/generated-sources/r" "$out/android" "$flat" "$out/test-classes/com/android/tools"
cp -r "$app/src/main/res" "$res"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  sed -n 's/.*public static final int \([A-Za-z0-9_]*\) = \([0-9]*\);.*/\1 \2/p' "$app/src/main/java/com/pribetix/emergency/R\$id.java" |
    while read -r name value; do
      printf '  <item type="id" name="%s"/>\n  <public type="id" name="%s" id="0x%x"/>\n' "$name" "$name" "$value"
    done
  echo '</resources>'
} > "$res/values/public_ids.xml"
overlays=()
for dir in "$libs"/aar/*/res; do
  [ -d "$dir" ] || continue
  zip=$flat/$(basename "$(dirname "$dir")").zip
  [ -f "$zip" ] || aapt2 compile --dir "$dir" -o "$zip"
  overlays+=(-R "$zip")
done
rm -f "$flat/app.zip"; aapt2 compile --dir "$res" -o "$flat/app.zip"
assets=(); [ -d "$app/src/main/assets" ] && assets=(-A "$app/src/main/assets")
aapt2 link -o "$out/android/resources.ap_" -I /usr/share/android-framework-res/framework-res.apk \
  --manifest "$app/src/main/AndroidManifest.xml" --auto-add-overlay "${assets[@]}" "${overlays[@]}" -R "$flat/app.zip" \
  --java "$out/generated-sources/r" --extra-packages "$(grep -v '^$' "$libs/aar/packages.txt" | sort -u | paste -sd:)"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$app/src/main/AndroidManifest.xml
android_resource_apk=$out/android/resources.ap_
android_custom_package=$pkg
PROPS
