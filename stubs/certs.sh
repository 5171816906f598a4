#!/bin/sh
# Makes the stand-in server's certificate (never committed): one key naming every host of stubs/hosts,
# in target/standin.p12, and a trust store holding only that certificate, in target/trust.p12.
set -e
cd "$(dirname "$0")/.."
[ -f target/trust.p12 ] && exit 0
mkdir -p target
rm -f target/standin.p12 target/standin.crt
keytool -genkeypair -noprompt -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=portal.example -storetype PKCS12 -keystore target/standin.p12 -storepass standin \
  -ext SAN=dns:portal.example,dns:studio.example,dns:service.example,dns:shop.example,dns:portal-updates.example,dns:localhost,ip:127.0.0.1
keytool -exportcert -alias standin -keystore target/standin.p12 -storepass standin -file target/standin.crt
keytool -importcert -noprompt -alias standin -file target/standin.crt -storetype PKCS12 \
  -keystore target/trust.p12 -storepass standin
