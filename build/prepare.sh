#!/usr/bin/env bash
# Does what Android's Gradle build would: unpacks the AARs (classes to the class paths, res to aapt),
# rewrites the old support-library names in material-dialogs to AndroidX, makes R and the resource apk
# with aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/aar-classes $T/aar-test-classes $T/merged-assets $T/generated-sources/r
mkdir -p $T/aar-x $T/aar-classes $T/aar-test-classes $T/merged-assets $T/generated-sources/r $T/test-classes/com/android/tools
[ -d src/main/assets ] && cp -r src/main/assets/. $T/merged-assets/

# jarjar rules: the support-library classes that material-dialogs and materialprogressbar name, to AndroidX
cat > $T/jarjar.rules <<'RULES'
rule android.support.annotation.** androidx.annotation.@1
rule android.support.v4.content.res.** androidx.core.content.res.@1
rule android.support.v4.content.** androidx.core.content.@1
rule android.support.v4.graphics.drawable.** androidx.core.graphics.drawable.@1
rule android.support.v4.graphics.** androidx.core.graphics.@1
rule android.support.v4.view.animation.** androidx.interpolator.view.animation.@1
rule android.support.v4.view.** androidx.core.view.@1
rule android.support.v4.widget.** androidx.core.widget.@1
rule android.support.v4.text.** androidx.core.text.@1
rule android.support.v4.util.** androidx.core.util.@1
rule android.support.v7.widget.RecyclerView** androidx.recyclerview.widget.RecyclerView@1
rule android.support.v7.widget.LinearLayoutManager** androidx.recyclerview.widget.LinearLayoutManager@1
rule android.support.v7.widget.GridLayoutManager** androidx.recyclerview.widget.GridLayoutManager@1
rule android.support.v7.widget.AppCompat** androidx.appcompat.widget.AppCompat@1
rule android.support.v7.widget.Tint** androidx.appcompat.widget.Tint@1
rule android.support.v7.app.** androidx.appcompat.app.@1
rule android.support.v7.content.res.** androidx.appcompat.content.res.@1
RULES

unpack() { # $1 = aar, $2 = classes folder
  local name d
  name=$(basename "$1" .aar); d=$T/aar-x/$name
  mkdir -p "$d"; unzip -q -o "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    if [[ $name == core-0.9.6.0 || $name == library-1.4.2 ]]; then
      java -jar $T/tools/jarjar.jar process $T/jarjar.rules "$j" "$j.x"; mv "$j.x" "$j"
    fi
    unzip -q -o "$j" -d "$2"
  done
  if [ -d "$d/res" ]; then
    grep -rl 'android\.support\.' "$d/res" | xargs -r sed -i 's/android\.support\.v7\.widget\.RecyclerView/androidx.recyclerview.widget.RecyclerView/g; s/android\.support\.v7\.widget\./androidx.appcompat.widget./g; s/android\.support\.design\.widget\./com.google.android.material./g' || true
  fi
}

RES=(); PKGS=()
for aar in $T/aar/main/*.aar; do
  unpack "$aar" $T/aar-classes
  d=$T/aar-x/$(basename "$aar" .aar)
  [ -d "$d/assets" ] && cp -r "$d/assets/." $T/merged-assets/
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf $T/aar-classes/META-INF
for aar in $T/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" $T/aar-test-classes
done

EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I $FRAMEWORK -S src/main/res "${RES[@]}" -A $T/merged-assets \
  --extra-packages "$EXTRA" -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/merged-assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.selreno.cherishmessenger
PROPS
