#!/bin/sh
# Stand-in for the Dropbox API servers, used by tests and the start command:
# regenerates the stub's self-signed TLS certificate (SAN api/content.dropboxapi.com, valid 2000-2099)
# as resources/dropboxstub/server.p12 and, in the SDK's trusted-certs.raw format
# (per certificate: 2-byte big-endian length + DER bytes; then a 0-length terminator),
# as resources/com/dropbox/core/trusted-certs.raw, which replaces the SDK's own on the class path.
set -e
cd "$(dirname "$0")"
PASS=dropboxstub
P12=resources/dropboxstub/server.p12
RAW=resources/com/dropbox/core/trusted-certs.raw
mkdir -p resources/dropboxstub resources/com/dropbox/core
rm -f "$P12"
keytool -J-Dkeystore.pkcs12.legacy -genkeypair -alias server -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 36500 -startdate "2000/01/01 00:00:00" \
  -dname "CN=api.dropboxapi.com, O=Dropbox stub" \
  -ext "SAN=dns:api.dropboxapi.com,dns:content.dropboxapi.com" \
  -storetype PKCS12 -keystore "$P12" -storepass "$PASS" -keypass "$PASS"
DER=$(mktemp)
keytool -exportcert -alias server -storetype PKCS12 -keystore "$P12" -storepass "$PASS" -file "$DER"
LEN=$(wc -c < "$DER")
{
  printf "\\$(printf %03o $((LEN / 256)))\\$(printf %03o $((LEN % 256)))"
  cat "$DER"
  printf '\000\000'
} > "$RAW"
rm -f "$DER"
echo "wrote $P12 and $RAW ($LEN-byte certificate)"
