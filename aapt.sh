#!/usr/bin/env bash
# AAR のクラスを target/classes に展開し、Debian の aapt で R とリソース APK を作る。
set -e
cd target
rm -rf aar gen && mkdir -p aar gen classes
res="" pkgs=""
for a in dependency/*.aar; do
  d=aar/$(basename "$a")
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
  [ -d "$d/res" ] || continue
  # aapt 1 は <id> タグを知らない
  find "$d/res" -path '*values*' -type f -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.ap_
javac -nowarn -d classes $(find gen -name R.java)
