#!/usr/bin/env bash
# Starts the stand-in of StandIn.java on https://127.0.0.1:443 with a data folder (stubs/data when none is given).
# When its key is missing, makes it first with keytool: a self-signed key for apitest.laji.fi, triplestore.example
# and localhost in stubs/stand-in.p12 (password changeit), and its certificate in stubs/stand-in.pem for curl.
set -e
here=$(cd "$(dirname "$0")" && pwd)
data=$(cd "${1:-$here/data}" && pwd)
if [ ! -f "$here/stand-in.p12" ]; then
	keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
		-ext SAN=dns:apitest.laji.fi,dns:triplestore.example,dns:localhost,ip:127.0.0.1 \
		-keystore "$here/stand-in.p12.new" -storetype PKCS12 -storepass changeit
	keytool -exportcert -rfc -alias stand-in -keystore "$here/stand-in.p12.new" -storepass changeit -file "$here/stand-in.pem"
	mv "$here/stand-in.p12.new" "$here/stand-in.p12"
fi
exec java "$here/StandIn.java" "$data" "$here/stand-in.p12"
