#!/usr/bin/env bash
# Links the app's resources with those of its AARs through Debian's aapt (R classes and
# target/resources.ap_ for Robolectric), and unpacks the AARs' classes where kotlinc and javac see them.
# Usage: aapt.sh <aar dir holding main/ and test/> <target dir>
set -eu
aars=$1 target=$2
work=$target/aar-unpacked gen=$target/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes"

res=() pkgs=()
for scope in main test; do
  out=$target/classes; [ $scope = test ] && out=$target/test-classes
  for aar in "$aars/$scope"/*.aar; do
    dir=$work/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    [ $scope = main ] && [ -d "$dir/res" ] || continue
    # aapt v1 takes no aapt2-only <id name="x"/>
    grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
    # framework-res (API 29) has no android:lStar; core falls back to its own lStar
    grep -rl 'android:lStar' "$dir/res" | xargs -r sed -i '/<attr name="android:lStar"\/>/d'
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  done
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$target/resources.ap_"

# The app keeps its checked-in R.java
rm "$gen/com/lorvino/screenshare/R.java"
# Point the dropped ColorStateListItem_android_lStar at core's own lStar
grep -rl 'ColorStateListItem_lStar' "$gen" | xargs -r sed -i \
  's/\(\s*\)public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \3;/'
