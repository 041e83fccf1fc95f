/*
 * Tests the load generator against an in-process HDFS cluster with one datanode, started once for
 * the whole class and shut down after it. The cluster's namenode takes the port from fs.defaultFS,
 * so the program under test connects to it. The output helper captures what each call prints. The
 * tests check the per-second mean and tail lines, the hundred files under /AlicloudLoad,
 * whole-file client reads, the usage message for bad arguments, the drawn distributions, and the
 * pareto value.
 */
package Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AliCloudLoadTest {
	private static MiniDFSCluster cluster;

	@BeforeClass
	public static void startHdfs() throws Exception{
		// The program reaches HDFS through conf/core-site.xml, so the cluster takes the port it names.
		Configuration configuration = new Configuration();
		int port = new Path(configuration.get("fs.defaultFS")).toUri().getPort();
		cluster = new MiniDFSCluster.Builder(configuration).nameNodePort(port).numDataNodes(1).build();
		cluster.waitActive();
	}

	@AfterClass
	public static void stopHdfs(){
		cluster.shutdown();
	}

	interface Job{
		void run() throws Exception;
	}

	/**
	 * Returns all text the job printed. The finally block restores the real System.out even when
	 * the job throws, so a failing test cannot leave later tests printing into this buffer.
	 */
	private static String output(Job job) throws Exception{
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try{
			job.run();
		}
		finally{
			System.setOut(out);
		}
		return bytes.toString();
	}

	@Test
	public void mainRunsEachSecondThroughMidnightAndWritesTheFiles() throws Exception{
		// The run starts at 23:59:59 and stops at 00:00:01, crossing midnight. Only two second
		// lines are expected, 23:59:59 and 00:00:00, so the stop second itself prints nothing.
		// Each tail must be at least its mean.
		String out = output(() -> AliCloudLoad.main(new String[]{"0.01", "23:59:59", "00:00:01"}));
		Matcher lines = Pattern.compile("\\R23:59:59 Mean is (\\d+\\.\\d\\d); Tail is (\\d+\\.\\d\\d)"
				+ "\\R00:00:00 Mean is (\\d+\\.\\d\\d); Tail is (\\d+\\.\\d\\d)"
				+ "\\RAlicloud Load Evaluation Finished Successfully.\\R").matcher(out);
		assertTrue(out, lines.matches());
		assertTrue(out, Double.parseDouble(lines.group(2)) >= Double.parseDouble(lines.group(1)));
		assertTrue(out, Double.parseDouble(lines.group(4)) >= Double.parseDouble(lines.group(3)));

		FileSystem fs = cluster.getFileSystem();
		assertEquals(100, fs.listStatus(new Path("/AlicloudLoad")).length);
		for(int i = 0; i < 100; i ++){
			long length = fs.getFileStatus(new Path("/AlicloudLoad/" + i + ".txt")).getLen();
			// Every length must be a whole count of 10240-byte units, from 1 to 100 of them; for
			// example, 30720 bytes is three units.
			assertTrue(i + ": " + length, length % 10240 == 0 && length >= 10240 && length <= 1024000);
		}
	}

	@Test
	public void eachClientReadTakesAWholeFile() throws Exception{
		AliCloudLoad load = new AliCloudLoad(0.01);
		load.writeFileIntoHDFS();
		FileSystem fs = cluster.getFileSystem();
		Set<Long> lengths = new HashSet<Long>();
		for(int i = 0; i < 100; i ++)
			lengths.add(fs.getFileStatus(new Path("/AlicloudLoad/" + i + ".txt")).getLen());
		// One read call returns at most one packet of a larger file; the client must read on to its end.
		FileSystem.Statistics statistics = FileSystem.getStatistics("hdfs", DistributedFileSystem.class);
		for(int i = 0; i < 50; i ++){
			long before = statistics.getBytesRead();
			load.new ClientExecutor(1).call();
			long read = statistics.getBytesRead() - before;
			// The bytes read must equal some file's exact length, which catches a client that
			// stops after its first packet.
			assertTrue(read + " of " + lengths, lengths.contains(read));
		}
	}

	// An argument that passes the check wrongly runs main, which may never reach its stop time.
	@Test(timeout = 60000)
	public void invalidArgumentsPrintOnlyTheUsage() throws Exception{
		// Each case breaks one rule: the wrong argument count, a ratio of 0 or 1.5, or a start or
		// stop time that is malformed or has an out-of-range hour, minute or second.
		String[][] cases = {
				{}, {"0.5", "06:00:00"}, {"0.5", "06:00:00", "06:00:01", "06:00:02"},
				{"0", "06:00:00", "06:00:01"}, {"1.5", "06:00:00", "06:00:01"},
				{"0.5", "06:00", "06:00:01"}, {"0.5", "24:00:00", "06:00:01"},
				{"0.5", "06:60:00", "06:00:01"}, {"0.5", "06:00:-1", "06:00:01"},
				{"0.5", "06:00:00", "06:00:01:00"}, {"0.5", "06:00:00", "-1:00:01"},
				{"0.5", "06:00:00", "06:60:01"}, {"0.5", "06:00:00", "06:00:60"}};
		for(String[] args : cases){
			String out = output(() -> AliCloudLoad.main(args));
			assertTrue(String.join(" ", args) + " -> " + out, out.matches("Argument is not valid! [^\r\n]+\\R"));
		}
	}

	private static String[] values(Job show) throws Exception{
		// The text is trimmed, then split on single spaces, so the values must be printed one
		// space apart.
		return output(show).trim().split(" ");
	}

	@Test
	public void showPrintsTheDrawnDistributions() throws Exception{
		AliCloudLoad load = new AliCloudLoad(0.01);
		String[] iops = values(load::showIOPS);
		assertEquals(1000, iops.length);
		for(String value : iops)
			assertTrue(value, Integer.parseInt(value) >= 1 && Integer.parseInt(value) <= 10);
		String[] interval = values(load::showInterval);
		assertEquals(20, interval.length);
		for(String value : interval)
			assertTrue(value, Double.parseDouble(value) >= 2.0 && Double.parseDouble(value) <= 3.9 + 1e-9);
		String[] fileSize = values(load::showFileSize);
		assertEquals(100, fileSize.length);
		for(String value : fileSize)
			assertTrue(value, Integer.parseInt(value) >= 1 && Integer.parseInt(value) <= 100);
	}

	@Test
	public void equalStartAndStopRunNothing() throws Exception{
		AliCloudLoad load = new AliCloudLoad(0.01);
		// The inner assert checks that zero is returned; the outer one checks that nothing is
		// printed.
		assertEquals("", output(() -> assertEquals(0, load.multiClientEvaluate(6, 30, 0, 6, 30, 0))));
	}

	@Test
	public void paretoIsTheDensity() throws Exception{
		// This matches a·m^a/x^(a+1) with m=1, a=5, x=2: 5·1/2^6 = 5/64 = 0.078125.
		assertEquals(5.0 / 64, new AliCloudLoad(0.01).pareto(1, 5, 2), 1e-12);
	}
}
