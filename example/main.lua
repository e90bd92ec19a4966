-- The example app: requires each plugin and prints what comes back.
local utils = require "plugin.utils"
local metrics = utils.getDisplayMetrics()
print("display metrics: width " .. metrics.width .. ", height " .. metrics.height)
