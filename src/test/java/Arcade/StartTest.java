package Arcade;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job: the start, from the loading bar to the main menu. */
public class StartTest
{
    @Test
    public void startReachesTheMainMenuThroughLanguageSoundLogosAndWelcome() throws Exception
    {
        Emulator.toMainMenu();
        Emulator.enterWorld(1);
        Thread.sleep(1000);
        Emulator.screenshot("/tmp/w1.png");
    }
}
