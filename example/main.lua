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
