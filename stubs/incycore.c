/*
 * Stand-in for the native core library incycore (the proxy engine the Windows install ships as
 * incycore.dll; no registry serves it). It routes no traffic: IncyStart checks that the
 * configuration names outbounds, notes on stderr what it got, and reports running, so the app's
 * connect and disconnect paths can be run here. Built by the Maven build into target/native.
 */
#include <stdio.h>
#include <string.h>

static int running;

int IncyInit(const char *assets) {
    fprintf(stderr, "[incycore stand-in] init, assets=%s\n", assets ? assets : "(null)");
    return 0;
}

/* 0 = running; 'C' = configuration refused, as the real core reports it. */
int IncyStart(const char *config) {
    if (config == NULL || config[0] == '\0' || strstr(config, "\"outbounds\"") == NULL) {
        fprintf(stderr, "[incycore stand-in] configuration refused\n");
        return 'C';
    }
    running = 1;
    fprintf(stderr, "[incycore stand-in] started with %zu bytes of configuration: %.200s\n", strlen(config), config);
    return 0;
}

void IncyStop(void) {
    if (running) fprintf(stderr, "[incycore stand-in] stopped\n");
    running = 0;
}
