#!/usr/bin/env bash
# Unpacks the AARs that android-libs copied: classes into its target/classes, res kept for aapt,
# package names listed in target/aar/packages.txt.
set -eu
target=$1
rm -rf "$target/aar"; mkdir -p "$target/aar" "$target/classes"
: > "$target/aar/packages.txt"
for kind in main test; do
  for aar in "$target/aars/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'; done
    if [ "$kind" = test ]; then rm -rf "$dir/res"; continue; fi
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1 >> "$target/aar/packages.txt"
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    fi
  done
done
# SmartRefreshLayout's classes still name android.support.*: rewrite them to androidx, as Gradle's Jetifier would.
python3 "$(dirname "$0")/jetify.py" "$target/classes"
