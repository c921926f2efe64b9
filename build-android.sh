#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that copy-dependencies left in target/aars,
# puts their classes into target/classes, makes R with Debian's aapt and writes the resources apk
# and test_config.properties that Robolectric loads.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

res=(-S src/main/res)
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/*'
        done
    fi
    # The androidx resources repeat the support libraries' attributes in another format.
    case "$name" in androidx.*) continue ;; esac
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
done

packages=android.support.v7.appcompat:android.support.design:android.support.v7.recyclerview
packages+=:android.support.compat:android.support.coordinatorlayout:android.support.transition
packages+=:android.support.v7.cardview:com.bumptech.glide
packages+=:androidx.core:androidx.coordinatorlayout:com.google.android.gms.common

aapt package -f -m --auto-add-overlay --no-crunch -I "$FRAMEWORK" \
    -M src/main/AndroidManifest.xml "${res[@]}" --extra-packages "$packages" \
    -J "$T/generated-sources/r" -F "$T/app.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.renvaren.mystatus
EOF
