package minetra;

import static org.junit.Assert.assertTrue;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import org.junit.Test;

/** The driver's statistics and session information report what it did. */
public class StatisticsTest {

  @Test(timeout = 60000)
  public void statisticsCountCommitsAndRollbacks() throws Exception {
    MinetraDriverIf driver = TestFederation.open(TestFederation.create());
    try {
      Map<String, Number> statistics = driver.getStatistics();
      long commits = statistics.get("transaction commits").longValue();
      long rollbacks = statistics.get("transaction rollbacks").longValue();
      MinetraSessionIf session = driver.createSession("counted");
      session.connect("superuser", "secret", null);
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
