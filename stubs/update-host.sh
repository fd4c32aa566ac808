#!/usr/bin/env bash
# Stand-in for the update host signage.lumora.example: publishes a real signed release of this app,
# newer than src/main/AndroidManifest.xml's, with its update manifest, and serves them over HTTPS
# on 127.0.0.1:443 (stubs/UpdateHost.java) while it runs the command it is given.
# Usage: bash stubs/update-host.sh COMMAND...   e.g. bash stubs/update-host.sh mvn -B test
# The tests reach it through surefire's argLine in pom.xml: target/update-host/hosts maps the host
# to 127.0.0.1, and target/update-host/tls.p12 is the trust store.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/update-host
www=$dir/www/static
pass=update-host
code=2
mkdir -p "$www/releases"

key() {
  [ -f "$dir/$1.p12" ] || keytool -genkeypair -keystore "$dir/$1.p12" -storetype PKCS12 \
    -storepass "$pass" -alias "$1" -keyalg RSA -keysize 2048 -validity 3650 -dname "$2" "${@:3}"
}
key tls CN=signage.lumora.example -ext SAN=dns:signage.lumora.example
key release "CN=Lumora Signage Release"
printf '127.0.0.1 localhost\n127.0.0.1 signage.lumora.example\n' > "$dir/hosts"

apk=lumora-signage-$code.apk
aapt package -f --replace-version --version-code "$code" --version-name "$code.0" \
  -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F "$dir/unsigned.apk"
apksigner sign --ks "$dir/release.p12" --ks-pass "pass:$pass" --v4-signing-enabled false \
  --out "$www/releases/$apk" "$dir/unsigned.apk"

# The manifest's fields are read off the published file.
badging=$(aapt dump badging "$www/releases/$apk")
field() { sed -n "s/.*$1[=:]'\([^']*\)'.*/\1/p" <<< "$badging" | head -n 1; }
printf '{"version_code": %s, "version_name": "%s", "min_sdk": %s, "size_bytes": %s, "sha256": "%s", "url": "%s"}\n' \
  "$(field versionCode)" "$(field versionName)" "$(field sdkVersion)" \
  "$(stat -c %s "$www/releases/$apk")" "$(sha256sum "$www/releases/$apk" | cut -d ' ' -f 1)" \
  "https://signage.lumora.example/static/releases/$apk" > "$www/android-update.json"

exec java stubs/UpdateHost.java "$dir/www" "$dir/tls.p12" "$pass" "$@"
