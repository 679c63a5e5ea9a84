# Part of the build: unpacks the androidx AARs (classes into target/classes, res merged), then has
# Debian's aapt make R and the resource apk (with the assets) that Robolectric reads.
set -e
t=target
mkdir -p $t/classes $t/gen $t/test-classes/com/android/tools
for a in $t/aar/*.aar; do
  d=$t/aar/$(basename $a .aar); rm -rf $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes
  [ -d $d/res ] || continue
  # aapt rejects <id name=.../>, and its framework-res.apk has no android:lStar.
  [ -f $d/res/values/values.xml ] && sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /lStar/d' $d/res/values/values.xml
  res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay --extra-packages ${pkgs#:} -M src/main/AndroidManifest.xml \
  -S src/main/res $res -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/res.apk
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/res.apk" \
  > $t/test-classes/com/android/tools/test_config.properties
