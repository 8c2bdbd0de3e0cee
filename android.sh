#!/usr/bin/env bash
# Run by pom.xml before the compile. Puts the classes of the AARs that Maven copied to target/aar
# into target/classes (those of target/testaar into target/test-classes), links the app's and the
# libraries' resources with Debian's aapt into R classes and target/app.ap_, and tells Robolectric
# where that package and the manifest are.
set -euo pipefail
cd "$(dirname "$0")/target"
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf lib r && mkdir -p lib r classes test-classes/com/android/tools
res=() packages=()
for aar in aar/*.aar testaar/*.aar; do
  dir=lib/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  out=classes; [[ $aar == testaar/* ]] && out=test-classes
  unzip -qo "$dir/classes.jar" -d $out
  if [ -d "$dir/res" ]; then
    # aapt 1 reads ids only in the <item type="id"> form.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id \(name="[^"]*"\) *\/>/<item type="id" \1\/>/g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I $framework --extra-packages "$(IFS=:; echo "${packages[*]}")" -J r -F app.ap_
javac -nowarn -d classes $(find r -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/app.ap_" "$(cd ../src/main && pwd)/AndroidManifest.xml" \
  > test-classes/com/android/tools/test_config.properties
