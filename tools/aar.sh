#!/usr/bin/env bash
# Lo llama Maven antes de compilar: pone las clases de cada AAR (copiados a target/aar) en
# target/classes y arma con aapt el APK de recursos y las clases R de las bibliotecas, que
# Robolectric encuentra por com/android/tools/test_config.properties.
set -eu
t=$PWD/target
rm -rf "$t/aar-x" "$t/gen"
mkdir -p "$t/aar-x" "$t/gen" "$t/classes/com/android/tools"
paquetes=()
res=()
for a in "$t"/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
  paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  # El aapt de Debian no lee <id name=".."/> ni los recursos de androidx.core (piden android:lStar).
  if [ -d "$d/res" ] && [[ $a != */core-1.* ]]; then
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${paquetes[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/recursos.apk" -J "$t/gen"
# La R de la app es la de src/main/java; se compilan solo las de las bibliotecas.
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java ! -path '*/ar/com/garnono/*')
cat > "$t/classes/com/android/tools/test_config.properties" <<FIN
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/recursos.apk
android_custom_package=ar.com.garnono.ventas.celular
FIN
