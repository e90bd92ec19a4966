-- The example app: requires each plugin and prints what comes back.
local utils = require "plugin.utils"
local metrics = utils.getDisplayMetrics()
print("display metrics: width " .. metrics.width .. ", height " .. metrics.height)

local share = require "plugin.systemshare"
print("whatsapp installed: " .. tostring(share.isServiceInstalled("whatsapp")))
print("up time (ms): " .. share.upTime())
share.systemSharePanel("Try this app", nil, "https://example.com")
share.invite("Invite friends", {message = "Join me"}, function(count)
	print("invitations sent: " .. count)
end)

local auth = require "plugin.firebaseAuth"
auth.init()
auth.createAccount("jane@example.com", "secret1", function(event)
	print("account created: " .. tostring(not event.isError) .. ", signed in as " .. tostring(auth.getEmail()))
	auth.doesEmailExist(function(e) print("jane@example.com exists: " .. tostring(e.doesEmailExist)) end, "jane@example.com")
end)

local db = require "plugin.firebaseDatabase"
db.init()
db.set("scores", {alice = 3, bob = 1, carol = 2}, function(event)
	db.get("scores", function(e)
		for name, score in pairs(e.data) do print("top score: " .. name .. " " .. score) end
	end, {sort = "byValue", limitedToLast = 1})
end)

local storage = require "plugin.firebaseStorage"
storage.init("gs://plugins-example.appspot.com")
local path = os.tmpname()
local file = io.open(path, "w")
file:write("hello")
file:close()
storage.upload(path, "hello.txt", function(event)
	print("uploaded to " .. tostring(event.downloadURL))
	os.remove(path)
end)

local config = require "plugin.fbConfig"
config.init()
print("Google Play available: " .. tostring(config.isGooglePlayAvailable()))
config.fetch(0, function(ok)
	print("remote config fetched: " .. tostring(ok) .. ", welcome_message: " .. config.getString("welcome_message"))
end)

local crash = require "plugin.firebaseCrashlytics"
crash.init(function(event) print("crash reported: " .. event.error) end)
crash.addLog("example started")
crash.setUserIdentifier("example-user")
crash.recordError("example error", 1)

local links = require "plugin.firebaseDynamicLinks"
links.init()
Runtime:addEventListener("firebaseDynamicLinks", function(event)
	print("opened with link: " .. tostring(event.url))
end)
local longLink = links.buildUrl({domain = "https://example.page.link", link = "https://example.com/welcome"})
print("dynamic link: " .. longLink)
links.shortenURL(longLink, function(event) print("short link: " .. tostring(event.url)) end)

local gsi = require "plugin.googleSignIn"
gsi.init({android = {clientId = "example-web-client-id"}})
gsi.signIn(function(event)
	print("Google sign-in: " .. tostring(event.status) .. " " .. tostring(event.email))
end)
