package minetra;

import static org.junit.Assert.assertTrue;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Issue 9, job 5: the driver's statistics and session information report what it did. */
public class StatisticsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test(timeout = 60000)
  public void statisticsCountCommitsAndRollbacks() {
    String boot = new File(tmp.getRoot(), "fed/fed.bootstrap").getPath();
    MinetraDriverFactory.getFederationFactory().createFederation(boot, "", 4096, "superpw");
    MinetraDriverIf driver = MinetraDriverFactory.getDriver(boot);
    driver.init(200);
    try {
      Map<String, Number> statistics = driver.getStatistics();
      long commits = statistics.get("transaction commits").longValue();
      long rollbacks = statistics.get("transaction rollbacks").longValue();
      MinetraSessionIf session = driver.createSession("counted");
      session.connect("superuser", "superpw", null);
      session.begin();
      session.getFederation().createDatabase("db", "adminpw");
      session.commit();
      session.begin();
      StringWriter info = new StringWriter();
      driver.printSessionInformation(new PrintWriter(info, true));
      assertTrue(info.toString(), info.toString().contains("counted"));
      session.rollback();
      assertTrue(statistics.get("transaction commits").longValue() > commits);
      assertTrue(statistics.get("transaction rollbacks").longValue() > rollbacks);
      session.terminate();
    } finally {
      driver.close();
    }
  }
}
