#!/usr/bin/env python3
"""Stand-in for the remote threat-feature feed that RemoteThreatFeed.refreshFeatures fetches over
https from an address the app keeps to itself. That service cannot be reached here, so this small
HTTPS server on 127.0.0.1 answers every GET with a plain JSON feature file of its own
(features.json: version, certainPkg, suspectPkg, certainName, suspectName, reversePkg, keywords).
The real feed may send an encrypted body; that path needs NativeCore's key and is not served here.

TLS uses the self-signed certificate in this folder (server.crt / server.key, for 127.0.0.1);
truststore.p12 (PKCS12, password "changeit") holds that certificate for the client side.

Start:  python3 stubs/threat-feed/feed_server.py [--port 8766] [--features FILE]
        (--port 0 picks a free port; the first line printed is the feed URL)
Point the app at it:  -Dcom.garnolio.guard.threatFeed.url=https://127.0.0.1:8766/features.json
        together with -Djavax.net.ssl.trustStore=stubs/threat-feed/truststore.p12
        -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
        (or System.setProperty / an SSLSocketFactory built from truststore.p12 in a test)

Calls answered:
  GET  /<any path>          -> 200, the feature file as application/json
  GET  /stub/status/<code>  -> answers the next feed request with that HTTP status (e.g. 503)
"""
import argparse
import os
import ssl
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))


class Handler(BaseHTTPRequestHandler):
    features_path = os.path.join(HERE, "features.json")
    next_status = None
    lock = threading.Lock()

    def do_GET(self):
        if self.path.startswith("/stub/status/"):
            with Handler.lock:
                Handler.next_status = int(self.path.rsplit("/", 1)[1])
            self._reply(200, b'{"ok":true}')
            return
        with Handler.lock:
            status, Handler.next_status = Handler.next_status, None
        if status is not None:
            self._reply(status, b"{}")
            return
        with open(Handler.features_path, "rb") as source:
            self._reply(200, source.read())

    def _reply(self, status, body):
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        sys.stderr.write("feed-server: " + (fmt % args) + "\n")


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8766)
    parser.add_argument("--features", default=Handler.features_path)
    args = parser.parse_args()
    Handler.features_path = os.path.abspath(args.features)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "server.crt"), os.path.join(HERE, "server.key"))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("https://127.0.0.1:%d/features.json" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
