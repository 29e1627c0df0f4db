#!/usr/bin/env bash
# Called by pom.xml (antrun, generate-sources) with BASE, OUT, CLASSES, TEST_CLASSES, FRAMEWORK_RES.
# 1. Unpacks each AAR that maven-dependency-plugin copied to $OUT/aars/{main,test}/ and unzips its
#    classes.jar and libs/*.jar into $CLASSES (main) or $TEST_CLASSES (test).
# 2. Patches the unpacked res/ (never the AAR) so Debian's aapt 10 accepts it.
# 3. Runs aapt: R.java for the app and every AAR package into $OUT/generated-sources/r,
#    linked resources + assets into $OUT/resources.ap_.
# 4. Writes Robolectric's test_config.properties into $TEST_CLASSES/com/android/tools/.
set -euo pipefail
shopt -s nullglob

unpack() { # $1 = folder of .aar files, $2 = class output folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    dir=${aar%.aar}
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      unzip -qo "$jar" -d "$2"
    done
  done
  rm -f "$2"/module-info.class  # would turn the class folder into a module
}
unpack "$OUT/aars/main" "$CLASSES"
unpack "$OUT/aars/test" "$TEST_CLASSES"

res_args=() packages=()
for dir in "$OUT"/aars/main/*/; do
  res=$dir/res
  if [ -d "$res" ]; then
    # res/*-v30 .. -v36 use @android:color/system_* and newer attrs this framework-res lacks
    rm -rf "$res"/*-v3[0-6] "$res"/*-v3[0-6]-* 2>/dev/null || true
    find "$res" -name '*.xml' -path '*/values*' -exec perl -0pi -e '
      s{<id name=("[^"]*")\s*/>}{<item type="id" name=$1/>}g;                  # <id> -> <item type="id">
      s{<id name=("[^"]*")>([^<]*)</id>}{<item type="id" name=$1>$2</item>}g;
      s{(<attr name="android:[^"]*")\s+format="[^"]*"}{$1}g;                  # no format on android: attrs
      s{<attr format="[^"]*"\s+(name="android:)}{<attr $1}g;
      s{<dimen name=("[^"]*")>([^<]*%)</dimen>}{<item type="dimen" format="fraction" name=$1>$2</item>}g;
    ' {} +
    find "$res" -name '*.xml' -path '*/layout*' -exec perl -pi -e 's{"\@id/}{"\@+id/}g' {} +
    res_args+=(-S "$res")
  fi
  # an R class for each AAR package that has resources (else its classes miss R at run time)
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(perl -ne 'if (/<manifest\b/../>/) { print $1 if /\bpackage="([^"]+)"/ }' "$dir/AndroidManifest.xml")")
  fi
done

rm -rf "$OUT/generated-sources/r"
mkdir -p "$OUT/generated-sources/r" "$BASE/src/main/assets"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK_RES" \
  -S "$BASE/src/main/res" "${res_args[@]}" -A "$BASE/src/main/assets" \
  ${extra:+--extra-packages "$extra"} \
  -J "$OUT/generated-sources/r" -F "$OUT/resources.ap_"

mkdir -p "$TEST_CLASSES/com/android/tools"
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=com.sydalor.eminstall
EOF
