#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes into target/classes, resources beside
# them), then makes the R classes and the resource apk that Robolectric reads in one aapt run.
set -eu
cd "$(dirname "$0")"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p target/classes target/generated-sources/r
res_args=() packages=com.calnolin.platform.sidemenu
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
  # sdp's classes.jar is empty, and unzip exits 1 on it
  [ -f "$dir/classes.jar" ] && { unzip -q -o "$dir/classes.jar" -d target/classes || true; }
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -d "$dir/res" ]; then
    # Debian's aapt (Android 10) knows neither form nor android:lStar
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item name="\1" type="id"\/>/g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res_args+=(-S "$dir/res")
  fi
done
aapt package -f -m -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res \
  "${res_args[@]}" --auto-add-overlay -I "$framework" -F target/resources.ap_ \
  --extra-packages "$packages"
