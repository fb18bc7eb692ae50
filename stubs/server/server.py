# Stand-in for the app's backend, PayPal's REST calls, the crash-report host and the image hosts: one HTTPS server, in memory.
"""Usage: python3 server.py CERT KEY [HOST] [PORT]   (defaults 127.0.0.1 443)

Routes by path only (any host, repeated slashes folded). App calls are POSTs with a JSON body under
/api/v1/; every reply carries "status": 1, or "status": 0 with "message" (and error_code 1000 for a
stale session). Tests and tries steer the vendor side and PayPal through /control/ (see control()).
"""
import base64, binascii, json, re, secrets, ssl, struct, sys, threading, time, zlib
from decimal import ROUND_HALF_UP, Decimal, InvalidOperation
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote_plus, urlsplit

IMG = "https://www.shoutapp.example/images/"
MEDIA = "https://www.app.example/media/"
CENT = Decimal("0.01")

SEED = {
    "timezones": [("1", "(GMT-08:00) Pacific Time (US & Canada)"), ("2", "(GMT-05:00) Eastern Time (US & Canada)"),
                  ("3", "(GMT+00:00) London"), ("4", "(GMT+01:00) Monaco")],
    "categories": [("1", "Fashion"), ("2", "Fitness"), ("3", "Food")],
    "vendors": {"1": ("stylehub", "Style Hub"), "2": ("fitfoodie", "Fit Foodie")},
    # country_id: (name, abbrv, {state_id: (name, abbrv, tax_id, rate %)})
    "countries": {"1": ("United States", "US", {"1": ("California", "CA", "1", "7.25"), "2": ("New York", "NY", "2", "4.00")}),
                  "2": ("Canada", "CA", {"3": ("Ontario", "ON", "3", "13.00"), "4": ("British Columbia", "BC", "4", "5.00")}),
                  "3": ("Monaco", "MC", {})},
    "products": [
        dict(product_id="1", title="Daily Style Picks", category_id="1", vendor_id="1", media_count="1250", followers="98200",
             following="310", meta_description="Outfit shout-outs to a fashion crowd.", meta_keywords="fashion, style, outfits",
             vendor_image="vendor-page1.png", images=["page1-1.png", "page1-2.png"],
             prices=[("1", "10.00", "3600", "1"), ("2", "25.00", "86400", "3")], options=[("1", "Pin to top", "5.00")]),
        dict(product_id="2", title="Street Wear Daily", category_id="1", vendor_id="1", media_count="830", followers="45100",
             following="120", meta_description="Street wear features.", meta_keywords="streetwear, sneakers",
             vendor_image=None, images=["page2-1.png"],
             prices=[("3", "15.00", "0", "1"), ("4", "8.00", "7200", "1")], options=[("2", "Story mention", "3.00")]),
        dict(product_id="3", title="Fit Every Day", category_id="2", vendor_id="2", media_count="2040", followers="150300",
             following="95", meta_description="Workout and wellness shout-outs.", meta_keywords="fitness, gym, health",
             vendor_image="vendor-page3.png", images=["page3-1.png", "page3-2.png"],
             prices=[("5", "12.00", "1800", "1"), ("6", "30.00", "172800", "2"), ("7", "50.00", "0", "1")],
             options=[("3", "Story mention", "4.00"), ("4", "Link in bio for a day", "6.50")]),
        dict(product_id="4", title="Tasty Plates", category_id="3", vendor_id="2", media_count="640", followers="27800",
             following="410", meta_description="Food and recipe features.", meta_keywords="food, recipes",
             vendor_image="vendor-page4.png", images=["page4-1.png"],
             prices=[("8", "6.00", "3600", "1"), ("9", "18.50", "259200", "3")], options=[("5", "Caption by the vendor", "2.00")]),
    ],
}

LOCK = threading.Lock()
S = {}
IMAGES_FREE = threading.Event()   # cleared while a test holds the image downloads back
IMAGES_FREE.set()


class Fail(Exception):
    pass


def now():
    return time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime())


def reset():
    S.clear()
    S.update(users={}, sessions={}, addresses={}, orders={}, transactions=[], messages=[], threads={}, invoices={},
             media={}, reports=[], tokens=set(), auths={}, approve=False, seq={}, image_gets={}, replies={})
    for vid, (uname, full) in SEED["vendors"].items():
        S["users"][vid] = dict(user_id=vid, email=uname + "@vendors.example", username=uname, fullname=full, password=None,
                               user_type="vendor", profile_pic=IMG + "vendor%s.png" % vid, balance=Decimal(0), push=0)


def nxt(kind, start=0):
    S["seq"][kind] = S["seq"].get(kind, start) + 1
    return str(S["seq"][kind])


def dec(v, what="amount"):
    try:
        d = Decimal(unquote_plus(str(v)).replace(",", ""))
    except (InvalidOperation, ValueError):
        raise Fail("Invalid %s" % what)
    if not d.is_finite():
        raise Fail("Invalid %s" % what)
    return d


def tax_of(amount, rate):
    return (amount * rate / 100).quantize(CENT, ROUND_HALF_UP)


def money(d):
    return "%.2f" % d.quantize(CENT)


def balance(u):
    return "{:,.2f}".format(u["balance"].quantize(CENT))


def txt(b, k):
    return unquote_plus(str(b.get(k) or "")).strip()


def ok(**kw):
    return dict(status=1, **kw)


def product(pid):
    for p in SEED["products"]:
        if p["product_id"] == str(pid):
            return p
    raise Fail("Product not found")


def state_of(sid):
    for cid, (_, _, states) in SEED["countries"].items():
        if str(sid) in states:
            return cid, states[str(sid)]
    return None, None


def own(table, key, u, what):
    row = S[table].get(str(key or ""))
    if not row or row["user_id"] != u["user_id"]:
        raise Fail("%s not found" % what)
    return row


def png(name, size=96):
    h = zlib.crc32(name.encode())
    rgb = bytes([64 + h % 160, 64 + (h >> 8) % 160, 64 + (h >> 16) % 160])
    raw = b"".join(b"\0" + rgb * size for _ in range(size))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def store_image(code, name):
    try:
        data = base64.b64decode(str(code or ""), validate=True)
    except (binascii.Error, ValueError):
        data = b""
    if not data:
        raise Fail("An image could not be read")
    fname = "m%s-%s" % (nxt("media"), re.sub(r"[^A-Za-z0-9._-]", "_", name or "image.jpg"))
    S["media"][fname] = data
    return fname


# ---- accounts and sessions

def user_details(u):
    return dict(user_id=u["user_id"], user_email=u["email"], username=u["username"], fullname=u["fullname"],
                user_type=u["user_type"], formatted_igcoins_balance=balance(u), user_status="active",
                timezone_id=u.get("timezone_id", ""), kik="", social_profile=dict(profile_username=u.get("profile_username", "")))


def find_user(**kw):
    (k, v), = kw.items()
    return next((u for u in S["users"].values() if v and str(u.get(k, "")).lower() == str(v).lower()), None)


def new_user(email, username, password):
    if find_user(username=username):
        raise Fail("This username is already taken")
    uid = nxt("user", 100)
    u = S["users"][uid] = dict(user_id=uid, email=email, username=username, fullname="", password=password,
                              user_type="customer", profile_pic="", balance=Decimal(0), push=0, timezone_id="")
    return u


def signup(b, _):
    email, username, pw = txt(b, "email"), txt(b, "username"), txt(b, "password")
    if not (email and username and pw):
        raise Fail("Email, username and password are required")
    if not re.match(r"^[^@\s]+@[^@\s]+\.[^@\s]+$", email):
        raise Fail("Please enter a valid email address")
    if pw != txt(b, "confirm"):
        raise Fail("Your passwords dont match")
    if find_user(email=email):
        raise Fail("This email address is already registered")
    new_user(email, username, pw)
    return ok(message="Your account has been created. Sign in with your social profile to start.")


def social_signup(b, _):
    email, username, fullname, pw = txt(b, "email"), txt(b, "username"), txt(b, "fullname"), txt(b, "password")
    if not (email and username and fullname and pw):
        raise Fail("Email, username, full name and password are required")
    if str(b.get("timezone_id") or "") not in dict(SEED["timezones"]):
        raise Fail("Please select your timezone")
    profile = "%s:%s" % (b.get("social_network_id") or "", b.get("profile_id") or "")
    u = (b.get("profile_id") and find_user(profile=profile)) or find_user(email=email)
    if u and u["password"] != pw:
        raise Fail("The password does not match this account")
    u = u or new_user(email, username, pw)
    u.update(fullname=fullname, timezone_id=str(b["timezone_id"]), profile_username=str(b.get("profile_username") or ""),
             profile_pic=str(b.get("profile_pic") or u["profile_pic"] or ""))
    if b.get("profile_id"):
        u["profile"] = profile
    for key in [k for k, s in S["sessions"].items() if s["user_id"] == u["user_id"]]:
        del S["sessions"][key]   # signing in again ends the older session
    key, sig = secrets.token_hex(16), base64.b64encode(secrets.token_bytes(24)).decode()
    S["sessions"][key] = dict(signature=sig, user_id=u["user_id"])
    return ok(message="Signed in", session=dict(access_key=key, access_signature=sig), user_details=user_details(u))


def timezones(b, _):
    return ok(timezone=[dict(timezone_id=i, timezone_name=n) for i, n in SEED["timezones"]])


def push_settings(b, u):
    if b.get("settings_status") is not None:
        if str(b["settings_status"]) not in ("0", "1"):
            raise Fail("Invalid settings status")
        u["push"] = int(b["settings_status"])
        u["device_token"] = str(b.get("device_token") or "")
    return ok(message="Push settings saved", settings_status=u["push"])


# ---- pages

def product_row(p):
    prices = [Decimal(x[1]) for x in p["prices"]]
    cat = dict(SEED["categories"])[p["category_id"]]
    return dict(product_id=p["product_id"], title=p["title"], category_name=cat, meta_description=p["meta_description"],
                meta_keywords=p["meta_keywords"], low_price=money(min(prices)), high_price=money(max(prices)),
                vendor_image=IMG + p["vendor_image"] if p["vendor_image"] else "", media_count=p["media_count"],
                followers=p["followers"], following=p["following"],
                instagram_url="https://www.instagram.com/%s/" % p["title"].lower().replace(" ", ""))


def categories(b, u):
    return ok(category_list=[dict(category_id=i, category_name=n) for i, n in SEED["categories"]])


def products(b, u):
    name = str((b.get("filters") or {}).get("category_name") or "")
    cid = next((i for i, n in SEED["categories"] if n == name), None)
    return ok(product_list=[product_row(p) for p in SEED["products"] if not name or p["category_id"] == cid])


def product_details(b, u):
    p = product(b.get("product_id"))
    d = product_row(p)
    d.update(vendor_id=p["vendor_id"], vendor_username=S["users"][p["vendor_id"]]["username"],
             product_price=[dict(product_pricing_id=i, price=pr, duration=du, post_count=pc) for i, pr, du, pc in p["prices"]],
             product_option=[dict(product_option_id=i, option_label=l, price=pr, created="2024-01-15 10:00:00")
                             for i, l, pr in p["options"]],
             product_social_images=[dict(image_url=IMG + n) for n in p["images"]])
    return ok(product_detail=d)


# ---- messages with the vendor, per page or per order

def message_row(m, reader):
    a, r = S["users"][m["author_id"]], S["users"][m["recipient_id"]]
    p = product(m["product_id"])
    row = dict(user_conversation_id=m["id"], conversation_thread_id=m["thread"], thread_author_id=m["customer_id"],
               c_status="1", t_status="open", is_read=m["read"], is_supervendor_offer="0", message=m["message"],
               created=m["created"], order_id=m["order_id"], product_id=m["product_id"], title=p["title"],
               meta_description=p["meta_description"], product_pic=IMG + (p["vendor_image"] or p["images"][0]),
               recipient_user_id=r["user_id"], recipient_username=r["username"], username=a["username"],
               profile_pic=a["profile_pic"])
    if m["recipient_id"] == reader:
        m["read"] = "1"
    return row


def add_message(customer, vendor, author, product_id, order_id, text):
    if not text:
        raise Fail("Cannot send empty message!")
    thread = S["threads"].setdefault((customer, product_id, order_id), str(len(S["threads"]) + 1))
    m = dict(id=nxt("message"), thread=thread, customer_id=customer, author_id=author, product_id=product_id, order_id=order_id,
             recipient_id=vendor if author == customer else customer, message=text, created=now(), read="0")
    S["messages"].append(m)
    return m


def thread(customer, product_id, order_id):
    return [m for m in S["messages"] if m["customer_id"] == customer and m["product_id"] == product_id and m["order_id"] == order_id]


def conversations(b, u):
    p = product((b.get("filters") or {}).get("product_id"))
    msgs = thread(u["user_id"], p["product_id"], "")
    profiles = {x["username"]: dict(profile_pic=x["profile_pic"]) for x in (u, S["users"][p["vendor_id"]])}
    return ok(user_profile=profiles, conversations_list=[message_row(m, u["user_id"]) for m in msgs])


def send_message(b, u):
    if b.get("order_id"):
        o = own("orders", b["order_id"], u, "Order")
        pid, oid, vendor = o["product_id"], o["order_id"], o["vendor_id"]
    else:
        p = product(b.get("product_id"))
        pid, oid, vendor = p["product_id"], "", p["vendor_id"]
    m = add_message(u["user_id"], vendor, u["user_id"], pid, oid, txt(b, "message"))
    return ok(message="Message sent", message_ids=dict(current_coversation=message_row(m, u["user_id"])))


# ---- addresses and tax

def address_row(a):
    c = SEED["countries"][a["country_id"]]
    return dict(a, state_name=c[2][a["state_id"]][0] if a["state_id"] else "", country_name=c[0])


def addresses(b, u):
    return ok(addresses=[address_row(a) for a in S["addresses"].values() if a["user_id"] == u["user_id"]])


def add_address(b, u):
    a = {k: txt(b, k) for k in ("first_name", "last_name", "address1", "address2", "city")}
    if not all(a[k] for k in ("first_name", "last_name", "address1", "city")):
        raise Fail("First name, last name, address and city are required")
    cid, sid = str(b.get("country_id") or ""), str(b.get("state_id") or "")
    if cid not in SEED["countries"]:
        raise Fail("Please select country.")
    states = SEED["countries"][cid][2]
    if (sid not in states) if states else sid:
        raise Fail("Please select a state of this country.")
    aid = nxt("address")
    S["addresses"][aid] = dict(a, user_address_id=aid, user_id=u["user_id"], country_id=cid, state_id=sid)
    return ok(message="Address saved", address_id=aid)


def country_states(b, u):
    cid = str(b.get("country_id") or "")
    if cid not in SEED["countries"]:
        raise Fail("Country not found")
    return ok(state_list=[dict(state_id=s, country_id=cid, state_name=v[0], abbrv=v[1]) for s, v in SEED["countries"][cid][2].items()])


def tax_rule(address):
    _, st = state_of(address["state_id"]) if address["state_id"] else (None, None)
    return (st[2], Decimal(st[3])) if st else ("", Decimal(0))


def tax_calculate(b, u):
    a = own("addresses", b.get("address_id"), u, "Address")
    amount = dec(b.get("amount"))
    tax_id, rate = tax_rule(a)
    tax = tax_of(amount, rate)
    return ok(tax_details=dict(tax_id=tax_id, tax_rate=str(rate), amount=money(amount), tax_amount=money(tax),
                               total_amount=money(amount + tax)))


# ---- checkout and orders

def checkout(b, u):
    p = product(b.get("product_id"))
    price = next((x for x in p["prices"] if x[0] == str(b.get("product_pricing_id"))), None)
    if not price:
        raise Fail("Please select any pricing option")
    ids = [str(i) for i in (b.get("product_option_ids") or [])]
    opts = [o for o in p["options"] if o[0] in ids]
    if len(opts) != len(set(ids)):
        raise Fail("An option does not belong to this page")
    a = own("addresses", b.get("user_address_id"), u, "Address")
    tax_id, rate = tax_rule(a)
    if str(b.get("tax_rule_id") or "") != tax_id:
        raise Fail("The tax for this address has changed. Please select the address again.")
    sub = Decimal(price[1]) + sum(Decimal(o[2]) for o in opts)
    total = sub + tax_of(sub, rate)
    if abs(dec(b.get("amount")) - total) > CENT:
        raise Fail("The amount does not match the total of $%s" % money(total))
    media = b.get("media_data") or []
    if not 1 <= len(media) <= int(price[3]):
        raise Fail("This pricing option takes 1 to %s posts" % price[3])
    email, insta = txt(b, "email_id"), txt(b, "instagram_name")
    if not (email and insta):
        raise Fail("Email and instagram name are required")
    if u["balance"] < total:
        raise Fail("No sufficient balance. Balance should be atleast $%s." % money(total))
    posts = [dict(file_name=store_image(m.get("media_code"), txt(m, "image_name")), image_url=MEDIA, caption=txt(m, "post_caption"))
             for m in media]
    u["balance"] -= total
    oid = nxt("order")
    pn = "IGS%06d" % int(oid)
    S["orders"][oid] = dict(order_id=oid, purchase_number=pn, user_id=u["user_id"], vendor_id=p["vendor_id"], product_id=p["product_id"],
                            pricing_id=price[0], option_ids=[o[0] for o in opts], address_id=a["user_address_id"], email=email,
                            instagram_name=insta, amount=total, status="processing", created=now(), posts=posts,
                            network_media_id="", posted=None, reupload_post=0)
    add_transaction(u, "purchase", total, pn)
    return ok(message="Your order has been placed", purchase_number=pn, order_id=oid, igcoins_balance=balance(u))


def order_row(o):
    first = o["posts"][0] if o["posts"] else None
    return dict(order_id=o["order_id"], purchase_number=o["purchase_number"], amount=money(o["amount"]), created=o["created"],
                fullname=S["users"][o["user_id"]]["fullname"], order_status=o["status"], title=product(o["product_id"])["title"],
                username=S["users"][o["vendor_id"]]["username"],
                s_size_order_image_url=first["image_url"] + first["file_name"] if first else "")


def orders_list(b, u):
    f = (b.get("filters") or {}).get("order_status")
    wanted = None if f in (None, "", []) else ([f] if isinstance(f, str) else [str(x) for x in f])
    rows = [order_row(o) for o in reversed(list(S["orders"].values()))
            if o["user_id"] == u["user_id"] and (wanted is None or o["status"] in wanted)]
    return ok(orders_list=rows)


def order_details(b, u):
    o = own("orders", b.get("order_id"), u, "Order")
    d = order_row(o)
    d.update(user_id=o["user_id"], vendor_id=o["vendor_id"], network_media_id=o["network_media_id"], post_details=o["posts"],
             message=[message_row(m, u["user_id"]) for m in thread(o["user_id"], o["product_id"], o["order_id"])])
    return ok(order_detail=d)


def media_upsert(b, u):
    o = own("orders", b.get("order_id"), u, "Order")
    if o["status"] not in ("not_applied", "reupload"):
        raise Fail("This order does not need an image")
    post = dict(file_name=store_image(b.get("media_code"), txt(b, "image_name")), image_url=MEDIA, caption=txt(b, "post_caption"))
    i = o["reupload_post"] if o["status"] == "reupload" else 0
    if i < len(o["posts"]):
        post["caption"] = post["caption"] or o["posts"][i]["caption"]
        o["posts"][i] = post
    else:
        o["posts"].append(post)
    o["status"] = "processing"
    return ok(message="Image uploaded. The vendor will review it.")


def completed_order(b, u):
    o = next((o for o in S["orders"].values() if o["user_id"] == u["user_id"] and o["posted"]
              and o["network_media_id"] == str(b.get("media_id") or "")), None)
    if not o:
        raise Fail("Post not found")
    p = o["posted"]
    return ok(vendor_instagram_posts=dict(data=dict(id=o["network_media_id"], link=p["link"], created_time=str(p["created_time"]),
                                                     caption=dict(text=p["caption"]), images=dict(thumbnail=dict(url=p["thumbnail"])))))


# ---- coins

def add_transaction(u, kind, amount, invoice):
    S["transactions"].append(dict(user_id=u["user_id"], transaction_type=kind, amount=money(amount), created=now(),
                                  invoice_number=invoice))


def transactions(b, u):
    kind = str((b.get("filters") or {}).get("transaction_type") or "")
    rows = [{k: v for k, v in t.items() if k != "user_id"} for t in reversed(S["transactions"])
            if t["user_id"] == u["user_id"] and (not kind or t["transaction_type"] == kind)]
    return ok(transaction_list=rows, igcoins_balance=balance(u))


def invoice_number(b, u):
    inv = "INV%06d" % int(nxt("invoice"))
    S["invoices"][inv] = dict(user_id=u["user_id"], used=False)
    return ok(invoice_number=inv)


def deposit(b, u):
    inv = S["invoices"].get(str(b.get("invoice_number") or ""))
    if not inv or inv["user_id"] != u["user_id"] or inv["used"]:
        raise Fail("Invalid invoice number")
    auth = S["auths"].get(str(b.get("authorization_id") or ""))
    if not auth or auth["invoice"] != b["invoice_number"]:
        raise Fail("The payment was not authorized")
    inv["used"] = True
    u["balance"] += auth["amount"]
    add_transaction(u, "prepay", auth["amount"], b["invoice_number"])
    return ok(message="$%s has been added to your balance" % money(auth["amount"]), igcoins_balance=balance(u))


# ---- PayPal (billing: unpaid unless a test approved it) and the crash reports

def pp_token(raw, headers):
    if not headers.get("Authorization", "").startswith("Basic "):
        return 401, dict(error="invalid_client", error_description="Client Authentication failed")
    if parse_qs(raw).get("grant_type") != ["client_credentials"]:
        return 400, dict(error="unsupported_grant_type", error_description="Grant Type is NULL")
    tok = "A21AA" + secrets.token_hex(20)
    S["tokens"].add(tok)
    return 200, dict(scope="https://uri.paypal.com/services/payments", access_token=tok, token_type="Bearer", expires_in=32400)


def pp_error(code, name, message):
    return code, dict(id=None, name=name, message=message, debug_id=secrets.token_hex(6))


def pp_payment(b, headers):
    if headers.get("Authorization", "")[7:] not in S["tokens"]:
        return pp_error(401, "AUTHENTICATION_FAILURE", "Authentication failed due to invalid authentication credentials.")
    try:
        tr = b["transactions"][0]
        total, inv = dec(tr["amount"]["total"]), str(tr.get("invoice_number") or "")
        method = b["payer"]["payment_method"]
    except (KeyError, IndexError, TypeError, Fail):
        return pp_error(400, "MALFORMED_REQUEST", "Incoming JSON request does not match the schema.")
    if b.get("intent") != "authorize" or total <= 0 or not inv or method not in ("credit_card", "paypal"):
        return pp_error(400, "VALIDATION_ERROR", "Invalid request - see details.")
    if any(a["invoice"] == inv for a in S["auths"].values()):
        return pp_error(400, "DUPLICATE_TRANSACTION", "Duplicate invoice Id detected.")
    if not S["approve"]:
        return pp_error(402, "INSTRUMENT_DECLINED", "The payment was not approved.")
    pay, auth = "PAY-" + secrets.token_hex(12).upper(), secrets.token_hex(9).upper()
    S["auths"][auth] = dict(invoice=inv, amount=total.quantize(CENT))
    amount = dict(total=money(total), currency="USD")
    return 201, dict(id=pay, intent="authorize", state="approved", payer=dict(payment_method=method),
                     create_time=time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime()),
                     transactions=[dict(amount=amount, invoice_number=inv, related_resources=[dict(
                         authorization=dict(id=auth, state="authorized", amount=amount, parent_payment=pay))])])


def crash_report(raw, query):
    try:
        rep = {k: unquote_plus(str(v)) for k, v in json.loads(raw).items()}
    except (ValueError, AttributeError):
        rep = dict(raw=raw)
    S["reports"].append(dict(received=now(), ws_key=(query.get("ws_key") or [""])[0], report=rep))
    return 200, ok(message="Report received")


# ---- control path: only tests and tries call it

STEPS = {"approve": ("approved", {"processing"}), "posting": ("posting", {"approved"}), "posted": ("posted", {"approved", "posting"}),
         "completed": ("completed", {"posted"}), "reupload": ("reupload", {"processing", "approved"}),
         "incomplete": ("not_applied", {"processing", "approved"}), "on_hold": ("on_hold", {"processing", "approved"}),
         "rejected": ("rejected", {"processing", "approved", "on_hold", "reupload", "not_applied"})}


def control(path, b):
    if path == "/control/reset":
        reset()
    elif path == "/control/images":   # how often each image was fetched; {"hold": true} holds downloads until false
        if "hold" in b:
            IMAGES_FREE.clear() if b["hold"] else IMAGES_FREE.set()
        return ok(image_gets=S["image_gets"])
    elif path == "/control/paypal":
        S["approve"] = bool(b.get("approve"))
    elif path == "/control/reply":   # the next POST to b["path"] gets this body as it is (an error page, a reply with nulls)
        S["replies"].setdefault(b.get("path"), []).append((int(b.get("code") or 200), str(b.get("body") or "")))
    elif path in ("/control/order", "/control/message"):
        named = b.get("order_id") or b.get("purchase_number")
        o = next((o for o in S["orders"].values() if named in (o["order_id"], o["purchase_number"])), None) if named else None
        if path == "/control/message":   # the vendor writes: on an order, or on a page to a user
            cust, pid = (o["user_id"], o["product_id"]) if o else (str(b.get("user_id") or ""), str(b.get("product_id") or ""))
            if cust not in S["users"] or (named and not o):
                raise Fail("No such order or user")
            vendor = o["vendor_id"] if o else product(pid)["vendor_id"]
            add_message(cust, vendor, vendor, pid, o["order_id"] if o else "", str(b.get("message") or ""))
            return ok()
        o = o if named else (list(S["orders"].values()) or [None])[-1]   # default: the newest order
        if not o:
            raise Fail("No such order")
        step = STEPS.get(b.get("step"))
        if not step or o["status"] not in step[1]:
            raise Fail("Step %r is not possible from status %s" % (b.get("step"), o["status"]))
        o["status"] = step[0]
        if step[0] == "posted":
            first = o["posts"][0]
            o["network_media_id"] = "%s_%s" % (nxt("media_id", 1000), o["vendor_id"])
            o["posted"] = dict(link=b.get("link") or "https://www.instagram.com/p/%s/" % secrets.token_hex(5),
                               caption=b.get("caption") or first["caption"], created_time=int(time.time()),
                               thumbnail=b.get("thumbnail") or first["image_url"] + first["file_name"])
        elif step[0] == "reupload":
            o["reupload_post"] = min(int(b.get("post") or 0), len(o["posts"]) - 1)
        elif step[0] == "rejected":
            u = S["users"][o["user_id"]]
            u["balance"] += o["amount"]
            add_transaction(u, "refund", o["amount"], o["purchase_number"])
        return ok(order_id=o["order_id"], order_status=o["status"])
    else:
        raise Fail("Unknown control path")
    return ok()


ROUTES = {  # path after /api/v1/: (handler, needs a session)
    "auth/signup": (signup, False), "auth/socialmedia_signup": (social_signup, False), "timezones/list": (timezones, False),
    "user/pushsettings_status": (push_settings, True), "categories/list": (categories, True), "products/list": (products, True),
    "products/details": (product_details, True), "conversations/details": (conversations, True),
    "conversations/send_order_message": (send_message, True), "user/addresses": (addresses, True),
    "user/add_address": (add_address, True), "country/state": (country_states, True), "tax/calculate": (tax_calculate, True),
    "checkout/app_purchase": (checkout, True), "orders/list": (orders_list, True), "order/details": (order_details, True),
    "order/app_order_media_upsert": (media_upsert, True), "order/get_completed_order": (completed_order, True),
    "user/transactions": (transactions, True), "coins/generate_invoice_number": (invoice_number, True),
    "coins/deposit": (deposit, True),
}


class Handler(BaseHTTPRequestHandler):
    server_version = "ShoutAppStandIn/1"
    protocol_version = "HTTP/1.1"   # answers the client's "Expect: 100-continue" at once
    timeout = 30

    def reply(self, code, body, ctype="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        path = re.sub("/+", "/", urlsplit(self.path).path)
        name = path.rsplit("/", 1)[-1]
        if path.startswith("/images/"):
            IMAGES_FREE.wait(60)
        with LOCK:
            if path.startswith("/images/") and name.endswith(".png"):
                S["image_gets"][name] = S["image_gets"].get(name, 0) + 1
                return self.reply(200, png(name), "image/png")
            if path.startswith("/media/") and name in S["media"]:
                return self.reply(200, S["media"][name], "image/jpeg")
            if path == "/control/reports":
                return self.reply(200, ok(reports=S["reports"]))
        self.reply(404, dict(status=0, message="Not found"))

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
        url = urlsplit(self.path)
        path = re.sub("/+", "/", url.path)
        with LOCK:
            queued = S["replies"].get(path)
            if queued:
                code, body = queued.pop(0)
                return self.reply(code, body.encode(), "application/json" if body.startswith("{") else "text/html")
            code, body = 200, None
            try:
                if path == "/v1/oauth2/token":
                    code, body = pp_token(raw, self.headers)
                elif path == "/mob/mobile.php":
                    code, body = crash_report(raw, parse_qs(url.query))
                else:
                    try:
                        b = json.loads(raw) if raw.strip() else {}
                    except ValueError:
                        raise Fail("Invalid request")
                    if not isinstance(b, dict):
                        raise Fail("Invalid request")
                    if path == "/v1/payments/payment":
                        code, body = pp_payment(b, self.headers)
                    elif path.startswith("/control/"):
                        body = control(path, b)
                    elif path.startswith("/api/v1/") and path[8:] in ROUTES:
                        fn, needs = ROUTES[path[8:]]
                        user = None
                        if needs:
                            s = S["sessions"].get(self.headers.get("X-Access-Key", ""))
                            if not s or s["signature"] != self.headers.get("X-Access-Signature"):
                                return self.reply(200, dict(status=0, error_code=1000,
                                                            message="Your session has expired. Please sign in again."))
                            user = S["users"][s["user_id"]]
                        body = fn(b, user)
                    else:
                        code, body = 404, dict(status=0, message="Not found")
            except Fail as e:
                body = dict(status=0, message=str(e))
            self.reply(code, body)


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def __init__(self, addr, ctx):
        super().__init__(addr, Handler)
        self.ctx = ctx

    def finish_request(self, request, client_address):   # TLS handshake in the request's own thread
        super().finish_request(self.ctx.wrap_socket(request, server_side=True), client_address)


if __name__ == "__main__":
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(sys.argv[1], sys.argv[2])
    reset()
    host, port = (sys.argv[3:4] or ["127.0.0.1"])[0], int((sys.argv[4:5] or ["443"])[0])
    print("stand-in server on https://%s:%d" % (host, port), flush=True)
    Server((host, port), ctx).serve_forever()
