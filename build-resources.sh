#!/usr/bin/env bash
# Run by Maven at generate-sources (pom.xml). Unpacks the library AARs that maven-dependency-plugin copied
# to target/aars onto the class path, compiles the app's and their resources with Debian's aapt into
# target/scanpack.ap_ and the libraries' R classes, and tells Robolectric where the app's files are.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar" "$t/res"
mkdir -p "$t/aar" "$t/classes/com/android/tools" "$t/generated-sources/aapt"
cp -r src/main/res "$t/res"
res=(-S "$t/res")
packages=()
# material and appcompat first: where resources overlap, the first -S wins.
for aar in $(ls "$t"/aars/{material,appcompat}*.aar; ls "$t"/aars/*.aar | grep -v -e /material -e /appcompat); do
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt2's syntax, which aapt refuses, in the aapt form.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|(<attr name="android:[^"]*") format="[^"]*"|\1|g' -e 's|<attr format="[^"]*" (name="android:)|<attr \1|g' {} +
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's|"@id/|"@+id/|g' {} +
    res+=(-S "$dir/res")
  fi
  package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  # androidx.recyclerview's R is committed.
  if [ -s "$dir/R.txt" ] && [ "$package" != androidx.recyclerview ]; then packages+=("$package"); fi
done

# public.xml pins the committed R ids; aapt then wants every other type pinned too, one resource each.
{
  echo '<resources>'
  awk '$1 == "int" && $2 !~ /^(attr|dimen|drawable|id|layout|mipmap|string|style|styleable)$/ && !seen[$2]++ { print $2, $3 }' \
    "$t"/aar/*/R.txt | {
    type_id=17
    while read -r type name; do
      printf '<public type="%s" name="%s" id="0x7f%02x0000"/>\n' "$type" "$name" $((type_id++))
    done
  }
  echo '</resources>'
} > "$t/res/values/pins.xml"

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/aapt" \
  --custom-package androidx.appcompat --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/scanpack.ap_"

cat > "$t/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/scanpack.ap_
android_custom_package=com.example.scanpack
EOF
