#!/bin/sh
# Runs a command with the stand-in API server (stubs/server) up for https://api.storefront.example on this machine:
# makes its key (also the tests' trust store) and the hosts file that surefire's argLine hands to the JVM.
set -e
cd "$(dirname "$0")/.."
mkdir -p target/stub
[ -f target/stub/key.p12 ] || keytool -genkeypair -alias api -keyalg RSA -validity 3650 -storetype PKCS12 \
    -keystore target/stub/key.p12 -storepass stubpass -dname CN=api.storefront.example -ext SAN=dns:api.storefront.example
echo "127.0.0.1 api.storefront.example" > target/stub/hosts
java stubs/server/ApiServer.java target/stub/key.p12 stubpass stubs/server > target/stub/server.log 2>&1 &
server=$!
trap 'kill $server' EXIT
for i in $(seq 100); do grep -q listening target/stub/server.log && break; kill -0 $server; sleep 0.2; done
"$@"
