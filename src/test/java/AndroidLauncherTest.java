import static org.junit.Assert.*;

import org.junit.Test;

import com.cydevan.ume.u1310454824531.Main;
import com.me4android.me4android.Me4Android;

/** Job 20: the Android launcher builds against the Me4Android stand-in. */
public class AndroidLauncherTest {
	@Test
	public void mainIsAMe4AndroidRuntime() {
		assertTrue(new Main() instanceof Me4Android);
	}
}
