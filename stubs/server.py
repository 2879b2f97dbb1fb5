#!/usr/bin/env python3
"""Stand-in for the app's backend and media hosts, which can't be reached here.

One small HTTPS server on 127.0.0.1:443 that answers for every host name in stubs/hosts:
  GET /api/movies          the catalogue feed (stubs/catalogue.json), as the app's backend would
  GET /api/aparat/<id>     Aparat stream metadata for the ids in stubs/aparat.json, else 404
  GET /media/<path>        the small media files in stubs/media (MP4, HLS playlist and segment),
                           with byte ranges
  GET /img/<name>          a placeholder image for the feed's artwork
On first start it makes a certificate for those names (openssl) and a PKCS12 trust store holding it
(keytool) in the state folder; the tests' JVM trusts that store and reads stubs/hosts.
Usage: server.py STATE_DIR  (writes STATE_DIR/server.pid, serves until killed)
"""
import http.server, json, os, re, ssl, subprocess, sys

HERE = os.path.dirname(os.path.abspath(__file__))
PASSWORD = "yamastub"


def names():
    with open(os.path.join(HERE, "hosts")) as hosts:
        return [n for line in hosts if not line.startswith("#") for n in line.split()[1:]]


def certificate(state):
    cert, key, trust = (os.path.join(state, n) for n in ("stub.crt", "stub.key", "trust.p12"))
    if not os.path.exists(trust):
        san = ",".join("DNS:" + n for n in names())
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                        "-subj", "/CN=yama-watch-stub", "-addext", "subjectAltName=" + san,
                        "-keyout", key, "-out", cert], check=True, capture_output=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stub", "-file", cert,
                        "-keystore", trust, "-storetype", "PKCS12", "-storepass", PASSWORD],
                       check=True, capture_output=True)
    return cert, key


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        path = self.path.split("?")[0]
        if path == "/api/movies":
            return self.file(os.path.join(HERE, "catalogue.json"), "application/json")
        match = re.fullmatch(r"/api/aparat/([A-Za-z0-9]+)/?", path)
        if match:
            with open(os.path.join(HERE, "aparat.json")) as data:
                known = json.load(data)
            if match.group(1) not in known:
                return self.send_error(404)
            body = json.dumps(known[match.group(1)]).encode()
            return self.reply(200, "application/json", body)
        if path.startswith("/img/"):
            return self.file(os.path.join(HERE, "media", "poster.png"), "image/png")
        if path.startswith("/media/") and ".." not in path:
            name = os.path.join(HERE, "media", path[len("/media/"):])
            kind = {".mp4": "video/mp4", ".m3u8": "application/vnd.apple.mpegurl", ".ts": "video/mp2t"}
            return self.file(name, kind.get(os.path.splitext(name)[1], "application/octet-stream"))
        self.send_error(404)

    def file(self, name, kind):
        if not os.path.isfile(name):
            return self.send_error(404)
        with open(name, "rb") as source:
            body = source.read()
        ranged = re.fullmatch(r"bytes=(\d+)-(\d*)", self.headers.get("Range", ""))
        if ranged and int(ranged.group(1)) < len(body):
            start = int(ranged.group(1))
            end = min(len(body) - 1, int(ranged.group(2) or len(body) - 1))
            return self.reply(206, kind, body[start:end + 1],
                              {"Content-Range": "bytes %d-%d/%d" % (start, end, len(body))})
        self.reply(200, kind, body)

    def reply(self, code, kind, body, headers=None):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Accept-Ranges", "bytes")
        for key, value in (headers or {}).items():
            self.send_header(key, value)
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


def main():
    state = os.path.abspath(sys.argv[1])
    os.makedirs(state, exist_ok=True)
    cert, key = certificate(state)
    server = http.server.ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    with open(os.path.join(state, "server.pid"), "w") as pid:
        pid.write(str(os.getpid()))
    server.serve_forever()


main()
