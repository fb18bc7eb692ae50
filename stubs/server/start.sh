#!/bin/sh
# Stand-in backend: makes key, certificate, trust store and hosts file in $STUB_DIR (outside git), starts server.py there.
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
STUB_DIR=${STUB_DIR:-$HERE/../../target/stub-server}
ADDR=${STUB_ADDR:-127.0.0.1}
HOSTS="www.shoutapp.example api.shoutapp.example www.brandapp.example www.pagestore.example www.productstore.example
 www.shopfront.example www.storefront.example api.sample-vendor.example api.example www.app.example www.app-service.example
 reports.example api.paypal.com localhost"
mkdir -p "$STUB_DIR"
STUB_DIR=$(cd "$STUB_DIR" && pwd)
sh "$HERE/stop.sh" >/dev/null 2>&1 || true

SAN=IP:$ADDR
for h in $HOSTS; do SAN="$SAN,DNS:$h"; done
rm -f "$STUB_DIR/key.pem" "$STUB_DIR/cert.pem" "$STUB_DIR/truststore.jks"
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=shoutapp stand-in" -addext "subjectAltName=$SAN" \
  -keyout "$STUB_DIR/key.pem" -out "$STUB_DIR/cert.pem" 2>/dev/null
keytool -importcert -noprompt -alias stand-in -file "$STUB_DIR/cert.pem" \
  -keystore "$STUB_DIR/truststore.jks" -storetype JKS -storepass changeit >/dev/null 2>&1
echo "$ADDR" $HOSTS > "$STUB_DIR/hosts"

nohup python3 "$HERE/server.py" "$STUB_DIR/cert.pem" "$STUB_DIR/key.pem" "$ADDR" >"$STUB_DIR/server.log" 2>&1 &
echo $! > "$STUB_DIR/server.pid"
i=0
until curl -s -o /dev/null --cacert "$STUB_DIR/cert.pem" --resolve www.shoutapp.example:443:$ADDR \
    -X POST https://www.shoutapp.example/api/v1/timezones/list; do
  i=$((i + 1))
  if [ $i -ge 50 ] || ! kill -0 "$(cat "$STUB_DIR/server.pid")" 2>/dev/null; then
    echo "stand-in server did not start; see $STUB_DIR/server.log" >&2
    cat "$STUB_DIR/server.log" >&2
    exit 1
  fi
  sleep 0.2
done
echo "stand-in server up (pid $(cat "$STUB_DIR/server.pid"), files in $STUB_DIR)"
