#!/usr/bin/env bash
# Stand-in setup: turns the test certificates of stubs/certs (a test root and intermediate CA, one
# server certificate for every stand-in host name, one client certificate for the tax authority
# stand-in) into the key stores that the JVM and the stand-ins read, in <target>/stubs:
#   truststore.p12  the test root CA (password changeit): -Djavax.net.ssl.trustStore
#   server.p12      the stand-in servers' key and chain (password changeit)
#   client.p12      the till's FURS certificate for tries and tests (password test)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-$here/../target}/stubs
mkdir -p "$out"
c=$here/certs
rm -f "$out/truststore.p12"
keytool -importcert -noprompt -alias standin-root -file "$c/root.pem" -keystore "$out/truststore.p12" \
  -storetype PKCS12 -storepass changeit >/dev/null
cat "$c/intermediate.pem" "$c/root.pem" > "$out/chain.pem"
openssl pkcs12 -export -in "$c/server.pem" -inkey "$c/server.key" -certfile "$out/chain.pem" \
  -name server -out "$out/server.p12" -passout pass:changeit
openssl pkcs12 -export -in "$c/client.pem" -inkey "$c/client.key" -certfile "$out/chain.pem" \
  -name client -out "$out/client.p12" -passout pass:test
