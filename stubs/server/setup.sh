#!/bin/sh
# Makes what the stand-in server (StubServer.java) and the JVMs that reach it need, in OUT_DIR
# (default target/stub, taken from the current directory):
#   hosts       "127.0.0.1 HOST" for every host the app's sources name, and localhost: for -Djdk.net.hosts.file
#   server.p12  the server's self-signed key and certificate (PKCS12, password changeit), naming every
#               https host of the sources, localhost and 127.0.0.1: StubServer's second argument
#   server.crt  that certificate (PEM), e.g. for curl --cacert
#   trust.jks   a trust store holding it (JKS, password changeit): for -Djavax.net.ssl.trustStore
# Files already there are kept (a new server.p12 makes its server.crt and trust.jks anew).
# Usage: sh stubs/server/setup.sh [OUT_DIR]
set -eu

out=${1:-target/stub}
src=$(cd "$(dirname "$0")/../.." && pwd)/src/main/java
urls=$(grep -rhoE "https?://[a-zA-Z0-9.-]+" "$src" | sort -u)
[ -n "$urls" ] || { echo "setup.sh: no host found under $src" >&2; exit 1; }
mkdir -p "$out"

if [ ! -f "$out/hosts" ]; then
    { echo "$urls" | sed -E 's#^https?://##'; echo localhost; } | sort -u | sed 's/^/127.0.0.1 /' > "$out/hosts"
    echo "setup.sh: wrote $out/hosts"
fi

if [ ! -f "$out/server.p12" ]; then
    san=$(echo "$urls" | sed -n 's#^https://#dns:#p' | sort -u | tr '\n' ',')dns:localhost,ip:127.0.0.1
    rm -f "$out/server.crt" "$out/trust.jks"
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
        -ext "SAN=$san" -storetype PKCS12 -keystore "$out/server.p12" -storepass changeit -keypass changeit
    echo "setup.sh: wrote $out/server.p12 for $san"
fi

if [ ! -f "$out/server.crt" ]; then
    keytool -exportcert -rfc -alias stub -storetype PKCS12 -keystore "$out/server.p12" -storepass changeit \
        -file "$out/server.crt"
fi

if [ ! -f "$out/trust.jks" ]; then
    keytool -importcert -noprompt -alias stub -file "$out/server.crt" -storetype JKS -keystore "$out/trust.jks" \
        -storepass changeit
    echo "setup.sh: wrote $out/trust.jks"
fi
