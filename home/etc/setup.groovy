// Setup script, run by the boot scripts before the platform starts: 'container', 'platform' and
// 'home' are set here, so agents added to the container start with the modem.
