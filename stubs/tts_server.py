#!/usr/bin/env python3
"""Stand-in for the desktop server that TtsBridge polls. Blocks come from standard input as `LANG TEXT`
lines (`flush` raises the flush counter), one a poll; it exits when all are reported done."""
import json, sys, threading
from http.server import BaseHTTPRequestHandler, HTTPServer

queue, waiting, flush, ended = [], set(), 0, False


def read_blocks():
    global flush, ended
    n = 0
    for line in sys.stdin:
        lang, _, text = line.strip().partition(" ")
        if lang == "flush":
            flush += 1
        elif text:
            n += 1
            waiting.add(n)
            queue.append({"id": n, "text": text, "lang": lang})
    ended = True


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.reply({"flush": flush, "items": [queue.pop(0)] if queue else []})

    def do_POST(self):
        n = json.loads(self.rfile.read(int(self.headers["Content-Length"])))["id"]
        self.reply({})
        print("done", n, flush=True)
        waiting.discard(n)

    def reply(self, obj):
        self.send_response(200)
        self.end_headers()
        self.wfile.write(json.dumps(obj).encode())

    def log_message(self, *args):
        pass


server = HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler)
server.timeout = 0.5
threading.Thread(target=read_blocks, daemon=True).start()
while not (ended and not waiting):
    server.handle_request()
