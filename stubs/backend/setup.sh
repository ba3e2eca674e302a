#!/usr/bin/env bash
# Setup for the backend stand-in (stubs/backend/BackendServer.kt). It makes, if missing:
#   target/backend.p12     the server's key and certificate, for api.example, vpn.example,
#                          vpn-server.example and downloads.example (password changeit)
#   target/backend.crt     that certificate as PEM (for curl --cacert)
#   target/truststore.p12  a trust store holding only that certificate (password changeit)
# and it always writes target/hosts, which maps those names to 127.0.0.1. Give the JVM
#   -Djdk.net.hosts.file=target/hosts -Djavax.net.ssl.trustStore=target/truststore.p12
#   -Djavax.net.ssl.trustStorePassword=changeit
set -euo pipefail
cd "$(dirname "$0")/../.."
mkdir -p target

pass=changeit
names="api.example vpn.example vpn-server.example downloads.example"

if [ ! -f target/backend.p12 ]; then
    keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=api.example" \
        -ext "SAN=dns:api.example,dns:vpn.example,dns:vpn-server.example,dns:downloads.example" \
        -storetype PKCS12 -keystore target/backend.p12 -storepass "$pass" -keypass "$pass"
    # A new key makes any older trust store useless.
    rm -f target/truststore.p12 target/backend.crt
fi

if [ ! -f target/backend.crt ]; then
    keytool -exportcert -rfc -alias backend -keystore target/backend.p12 -storetype PKCS12 \
        -storepass "$pass" -file target/backend.crt
fi

if [ ! -f target/truststore.p12 ]; then
    keytool -importcert -noprompt -alias backend -file target/backend.crt \
        -storetype PKCS12 -keystore target/truststore.p12 -storepass "$pass"
fi

# With jdk.net.hosts.file set the JDK resolves names only from this file, so localhost is kept too.
printf '127.0.0.1 %s\n127.0.0.1 localhost\n' "$names" > target/hosts
echo "backend setup: target/backend.p12, target/truststore.p12, target/hosts"
