#!/usr/bin/env python3
"""Stand-in for the news server that NewsListener polls, on 127.0.0.1:PORT (news_server.py PORT).
GET /notifications lists the news as {"notifications": [...]}, newest first; a POST of the form
fields subject, description, image_id, catname, catid and thread adds one, with the nid one above
the last and the time it was added."""
import json, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

news = []


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if urlsplit(self.path).path != "/notifications":
            return self.send_error(404)
        self.answer({"notifications": news[::-1]})

    def do_POST(self):
        form = parse_qs(self.rfile.read(int(self.headers["Content-Length"])).decode())
        item = {k: form.get(k, [""])[0] for k in ("subject", "description", "image_id", "catname", "catid", "thread")}
        item.update(nid=news[-1]["nid"] + 1 if news else 1, time=time.strftime("%Y-%m-%d %H:%M:%S"))
        news.append(item)
        self.answer(item)

    def answer(self, value):
        body = json.dumps(value).encode()
        self.send_response(200)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
