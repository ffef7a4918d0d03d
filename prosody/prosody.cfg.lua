-- The Jabber server that uMessenger Plus runs and is tested against, on this machine only:
--   prosody -F --config prosody/prosody.cfg.lua  (from the project's root)
-- It keeps its data in target/prosody; stubs/Transports.java serves the transport components.

run_as_root = true
data_path = "target/prosody"
pidfile = "prosody.pid"
log = { info = "*console" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
component_ports = { 5347 }
component_interface = "127.0.0.1"

modules_enabled = { "roster"; "legacyauth"; "register"; "presence"; "message"; "iq" }
modules_disabled = { "s2s"; "offline"; "tls" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true
authentication = "internal_plain"

VirtualHost "localhost"

-- the ICQ, Yahoo!, MSN and AIM transports, served by the stand-in in stubs/
Component "icq.localhost"
    component_secret = "transport"
Component "yahoo.localhost"
    component_secret = "transport"
Component "msn.localhost"
    component_secret = "transport"
Component "aim.localhost"
    component_secret = "transport"
