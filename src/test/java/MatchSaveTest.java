import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** A suspended match is saved to the record store and read back to the same state (ByteIo + GameState). */
public class MatchSaveTest {

    @Test
    public void savedMatchReadsBackFromTheRecordStore() throws Exception {
        Phone.boot();
        // an older save first: saving again must replace it
        GameState.resetState();
        ByteIo.setMatchup(0, 1);
        ByteIo.saveGameInfo();

        GameState.turn = 2;
        GameState.courtSide = 1;
        GameState.halfIndex = 1;
        GameState.saveVersion = 3;
        GameState.overtime = true;
        GameState.cameraMode = 2;
        GameState.lastEvent = 1;
        GameState.pendingFlag = 3;
        GameState.scores[0] = 117;
        GameState.scores[1] = 98;
        GameState.clockMillis = 347250;
        GameState.gameTime = 23990;
        GameState.period = 40;
        GameState.homeLongShots = 12;
        GameState.clockSeconds = 31;
        GameState.awayFouls = 5;
        GameState.ballHolder = 44;
        GameState.timeouts = 9;
        GameState.playClock = 300;
        GameState.pointsScored = 4;
        GameState.shotX = 7;
        GameState.assists = 2;
        GameState.shotY = 3;
        GameState.rebounds = 1;
        // team one plays with its bench player as second player
        ByteIo.setMatchup(28, 6);
        PlayerRecord home = ByteIo.teams[28];
        ByteIo.readPlayerInfo(GameState.statsAway, (short) (home.pointsTotal + home.extra - 1));
        set(GameState.homeShots, -11008, 7, -6400);
        set(GameState.awayShots, 11584, 2, 6400);
        set(GameState.homeFreeThrows, -300, 5, 1234);
        set(GameState.awayFreeThrows, 12032, 3, -1);
        List<Object> saved = snapshot();

        ByteIo.saveGameInfo();
        assertTrue(ByteIo.hasGameSave());
        GameState.resetState();
        ByteIo.setMatchup(0, 1);
        Arrays.fill(GameState.saveBuffer, (byte) 0);
        for (int[] unit : new int[][] {GameState.homeShots, GameState.awayShots, GameState.homeFreeThrows, GameState.awayFreeThrows})
            set(unit, 0, 0, 0);
        assertNotEquals(saved, snapshot());

        ByteIo.readGameInfo();
        assertEquals(saved, snapshot());
    }

    private static void set(int[] unit, int x, int facing, int z) {
        unit[0] = x;
        unit[1] = facing;
        unit[2] = z;
    }

    private static List<Object> snapshot() {
        return Arrays.asList("turn", GameState.turn, "courtSide", GameState.courtSide, "half", GameState.halfIndex,
            "holder", GameState.saveVersion, "saved", GameState.overtime, "period", GameState.cameraMode,
            "overtimes", GameState.lastEvent, "meter", GameState.pendingFlag, "scores", GameState.scores[0],
            GameState.scores[1], "clocks", GameState.clockMillis, GameState.gameTime, "stats", GameState.period,
            GameState.homeLongShots, GameState.clockSeconds, GameState.awayFouls, GameState.ballHolder,
            GameState.timeouts, GameState.playClock, GameState.pointsScored, GameState.shotX, GameState.assists,
            GameState.shotY, GameState.rebounds, "teams", GameState.playerOne.role, GameState.playerTwo.role,
            "players", player(GameState.statsHome), player(GameState.statsAway), player(GameState.benchHome),
            player(GameState.benchAway), "units", Arrays.toString(GameState.homeShots),
            Arrays.toString(GameState.awayShots), Arrays.toString(GameState.homeFreeThrows),
            Arrays.toString(GameState.awayFreeThrows));
    }

    private static String player(RecordHeader p) {
        return p.exp + ":" + new String(p.name, 0, ByteStrings.length(p.name)) + ":" + p.attack + "," + p.status;
    }
}
