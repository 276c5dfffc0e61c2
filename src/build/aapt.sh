#!/usr/bin/env bash
# Compiles src/main/res with the unpacked AARs' res/ into R.java and target/resources.ap_,
# and writes the Robolectric test config that points at them.
set -euo pipefail
base=$(pwd)
aars=target/aars
gen=target/generated-sources/r
mkdir -p "$gen" target/generated-test-resources/com/android/tools
res_args=() pkgs=""
for d in "$aars"/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  if [ -d "$d/res" ]; then
    # lifecycle and savedstate write ids in a form this aapt does not read
    grep -rlE '<id name=' "$d/res" 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' || true
    res_args+=(-S "$d/res")
  fi
  pkg=$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  pkgs="$pkgs:$pkg"
done
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$gen" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "app:chat:res:app.chat${pkgs}" -F target/resources.ap_
cat > target/generated-test-resources/com/android/tools/test_config.properties <<CFG
android_resource_apk=$base/target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=kr.pelvara.common
CFG
