/*
 * Wires every gameplay service into the game by calling each one's static register method in a
 * fixed sequence. The class holds no state. Its single entry point is called from the mod
 * initializer in ZalvoTia, after blocks, items and the hover bike entity type are already
 * registered. Any setup a service does that looks those up therefore finds them in place.
 */
package studio.zalvotia;

import studio.zalvotia.logic.BikeService;
import studio.zalvotia.logic.CityState;
import studio.zalvotia.logic.Discoveries;
import studio.zalvotia.logic.GateArch;
import studio.zalvotia.logic.Guide;
import studio.zalvotia.logic.Holograms;
import studio.zalvotia.logic.MissionC01;
import studio.zalvotia.logic.MissionC02;
import studio.zalvotia.logic.MissionC03;
import studio.zalvotia.logic.MissionC04;
import studio.zalvotia.logic.MissionC05;
import studio.zalvotia.logic.MissionC06;
import studio.zalvotia.logic.MissionC07;
import studio.zalvotia.logic.MissionC08;
import studio.zalvotia.logic.MissionC09;
import studio.zalvotia.logic.MissionC10;
import studio.zalvotia.logic.MissionC11;
import studio.zalvotia.logic.MissionC12;
import studio.zalvotia.logic.NextStopMarker;
import studio.zalvotia.logic.PlotService;
import studio.zalvotia.logic.Props;
import studio.zalvotia.logic.Protection;
import studio.zalvotia.logic.Reward;
import studio.zalvotia.logic.Shards;
import studio.zalvotia.logic.Stations;
import studio.zalvotia.net.CyberNetwork;
import studio.zalvotia.state.ProgressStore;

/** Single registration point for all services. */
public final class Services {
    /**
     * Private constructor: the class only groups a static method and is never instantiated.
     */
    private Services() {}

    /**
     * Runs once at game start and calls each register exactly once, top to bottom. A service whose
     * setup needs another service's registration must come after it in this list, because nothing
     * here reorders or retries.
     */
    public static void register() {
        ProgressStore.register();
        Holograms.register();
        Props.register();
        CityState.register();
        MissionC01.register();
        MissionC02.register();
        MissionC03.register();
        MissionC04.register();
        MissionC05.register();
        MissionC06.register();
        MissionC07.register();
        MissionC08.register();
        MissionC09.register();
        MissionC10.register();
        MissionC11.register();
        MissionC12.register();
        Reward.register();
        NextStopMarker.register();
        GateArch.register();
        Discoveries.register();
        Guide.register();
        PlotService.register();
        Stations.register();
        Protection.register();
        BikeService.register();
        Shards.register();
        CyberNetwork.register();
    }
}
