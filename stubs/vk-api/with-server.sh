#!/bin/bash
# Runs CMD... with the VK API stand-in server (stubs/vk-api) up, from the project root: compiles the
# server, makes its key pair under target/vk-api when missing (a keystore whose certificate names the
# hosts file's hosts, and truststore.jks, password changeit, for the app's JVM), starts it with its
# output in target/vk-api/server.log, waits for ports 443 and 80, runs CMD, stops the server and exits
# with CMD's status. Runs wait for each other (the server's ports and state are shared).
cd "$(dirname "$0")/../.." || exit 1
D=target/vk-api
mkdir -p $D/classes
exec 9>$D/lock
flock 9
javac -nowarn -d $D/classes stubs/vk-api/*.java || exit 1
if [ ! -f $D/truststore.jks ] || [ ! -f $D/server.p12 ]; then
	rm -f $D/server.p12 $D/truststore.jks
	SAN=$(grep -v '^#' stubs/vk-api/hosts | awk '{for (i = 2; i <= NF; i++) if ($i != "localhost") printf "%sdns:%s", (n++ ? "," : ""), $i}')
	keytool -genkeypair -alias vk-api -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.vk.com -ext "SAN=$SAN" \
		-keystore $D/server.p12 -storetype PKCS12 -storepass changeit -keypass changeit || exit 1
	keytool -exportcert -rfc -alias vk-api -keystore $D/server.p12 -storepass changeit -file $D/server.crt || exit 1
	keytool -importcert -noprompt -alias vk-api -file $D/server.crt -keystore $D/truststore.jks -storetype JKS -storepass changeit || exit 1
fi
java -Djava.awt.headless=true -cp $D/classes VkApiServer stubs/vk-api/seed.json $D/server.p12 changeit > $D/server.log 2>&1 9>&- &
PID=$!
trap 'kill $PID 2>/dev/null; wait $PID 2>/dev/null' EXIT
trap 'exit 130' INT TERM
for i in $(seq 100); do
	kill -0 $PID 2>/dev/null || { echo "VK API stand-in did not start:" >&2; cat $D/server.log >&2; exit 1; }
	(exec 3<>/dev/tcp/127.0.0.1/443 && exec 4<>/dev/tcp/127.0.0.1/80) 2>/dev/null && break
	[ $i = 100 ] && { echo "VK API stand-in does not answer on 443 and 80" >&2; exit 1; }
	sleep 0.3
done
"$@" 9>&-
