set -e
cd "$(dirname "$0")"; T=target; A=$T/aar
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
S=""; P=""
for f in $A/*.aar; do n=${f%.aar}; mkdir -p $n; unzip -q -o $f -d $n; unzip -q -o $n/classes.jar -d $T/classes -x 'META-INF/*'
  if [ -d $n/res ]; then S="$S -S $n/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $n/AndroidManifest.xml | head -1)"; fi; done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $S -A src/main/assets --extra-packages ${P#:} -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.elneria.selfesteem
P
