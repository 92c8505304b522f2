#!/bin/bash
# Compiles the app's resources with Debian's aapt, as the Android build would: unpacks each AAR
# that Maven copied to target/aar, puts its classes.jar into target/classes, makes R for the app and for each library package, and
# tells Robolectric where the compiled resources and the manifest are.
set -e
cd "$(dirname "$0")/.."
alvo="$PWD/target"
mkdir -p "$alvo/classes" "$alvo/generated-sources/r" "$alvo/test-classes/com/android/tools"
recursos=()
pacotes=()
for arquivo in "$alvo"/aar/*.aar; do
    aar="${arquivo%.aar}"
    rm -rf "$aar" && unzip -qo "$arquivo" -d "$aar"
    if [ -f "$aar/classes.jar" ]; then unzip -qo "$aar/classes.jar" -d "$alvo/classes"; fi
    if [ -d "$aar/res" ]; then
        # This aapt knows ids only in the <item type="id"> form.
        find "$aar/res" -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' {} +
        recursos+=(-S "$aar/res")
    fi
    pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${recursos[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pacotes[*]}")" \
    -J "$alvo/generated-sources/r" -F "$alvo/recursos.ap_"
cat > "$alvo/test-classes/com/android/tools/test_config.properties" <<FIM
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$alvo/recursos.ap_
android_custom_package=br.nik.memorialivre
FIM
