#!/usr/bin/env python3
"""Stand-in for the upload server: stores each POSTed body in FOLDER and prints the stored file's name and size.
Usage: python3 stubs/upload_server.py FOLDER [PORT]   (PORT 8089 by default, as R.string.upload_url)"""
import http.server, os, sys, time

folder = sys.argv[1]
os.makedirs(folder, exist_ok=True)


class Handler(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        name = os.path.basename(self.headers.get("X-File-Name") or f"upload-{time.time_ns()}.pdf")
        with open(os.path.join(folder, name), "wb") as f:
            f.write(body)
        print(name, len(body), flush=True)
        self.send_response(201)
        self.end_headers()


http.server.ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else 8089), Handler).serve_forever()
