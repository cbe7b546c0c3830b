#!/usr/bin/env bash
# Starts the app as one phone in Robolectric (the Android host here), reading touchscreen commands
# from standard input (see src/start/java/com/belvidex/Start.java), or the backend stand-in.
# Usage: ./start.sh PHONE_NAME [BACKEND_URL]    e.g. ./start.sh phone-a http://127.0.0.1:8080/
#        ./start.sh backend [PORT [MIN_VERSION]]    (keeps its users in target/backend.json when ended)
set -e
cd "$(dirname "$0")"
if [ ! -f target/cp.txt ] || [ pom.xml -nt target/cp.txt ]; then
    mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test >/dev/null
fi
mvn -q -B test-compile >&2
cp="target/test-classes:target/test-aar-classes:target/classes:$(cat target/cp.txt)"
if [ "$1" = backend ]; then
    shift
    exec java -Dbackend.data=target/backend.json -cp "$cp" backend.BackendServer "${1:-8080}" "${@:2}"
fi
exec java -Dbelvidex.phone="${1:-phone-1}" -Dbelvidex.base_url="${2:-http://127.0.0.1:8080/}" \
    -Drobolectric.usePreinstrumentedJars=false -Drobolectric.graphicsMode=NATIVE \
    -cp "$cp" com.belvidex.Start
