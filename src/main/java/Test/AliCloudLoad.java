/*
 * Simulates a storage read load against the Hadoop file system named by the default configuration.
 * The constructor fills three tables by weighted random sampling: clients per simulated second,
 * pauses between one client's reads, and file sizes. writeFileIntoHDFS must run before
 * multiClientEvaluate, because the clients read the files it creates and size their buffers from
 * the same FileSize table. Each simulated second, multiClientEvaluate starts a random number of
 * concurrent clients, each reading a time-of-day dependent number of random files, then prints
 * mean and tail latency. After construction, the client threads only read the tables and fs.
 */
package Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;

public class AliCloudLoad {
	// AliCloud server load simulator
	private int[] IOPS;
	/**
	 * Pause lengths in milliseconds, 2.0 to 3.9 in steps of 0.1; they are cast to long before
	 * sleeping, so every pause is 2 or 3 ms.
	 */
	private double[] Interval;
	/**
	 * Sizes in units of 10 KiB, 1 to 100; file i holds FileSize[i] * 10240 bytes, so size 5 means
	 * 51200 bytes.
	 */
	private int[] FileSize;
	private int IOPSLen;
	private int IntervalLen;
	private int FileSizeLen;
	
	private Configuration configuration;
	private FileSystem fs;
	private String url = "/AlicloudLoad";
	
	/**
	 * Multiplies each sampled client count before truncation; main only accepts values in (0, 1].
	 */
	private double scaleFactor;			//Scale down the load simulation
	
	//Number of IO sessions for each of the 24 hours of a day,
	//used as the per-client read count of the simulated load.
	private int[] SessionSize = new int[]{
			6, 6, 11, 16, 16, 21, 23, 14, 10, 7, 8, 5, 6, 
			6, 6, 6, 7, 6, 7, 7, 6, 6, 5, 6};	
	
	public AliCloudLoad(double scaleFactor) throws Exception{
		IOPSLen = 1000;
		IntervalLen = 20;
		FileSizeLen = 100;
		this.scaleFactor = scaleFactor;
		
		IOPS = getIOPS(IOPSLen);
		Interval = getInterval(IntervalLen);
		FileSize = getFileSize(FileSizeLen);
		configuration = new Configuration();
		fs = FileSystem.get(configuration);
	}
	
	/**
	 * Draws length values from buckets 1..length, each bucket weighted by logNormal, by picking a
	 * uniform point on the running sum of the weights.
	 */
	private int[] getIOPS(int length){
		//Log normal distribution
		//Range from 1 to 1000
		final double mu = 6.5;
		final double sigma = 0.8;
		
		double[] samples = new double[length];
		for(int i = 0; i < length; i ++)//Initialize samples
			samples[i] = logNormal(mu, sigma, i + 1);
		
		for(int i = 1; i < length; i ++)//compute the cumulative sum
			samples[i] = samples[i] + samples[i - 1];
		
		double sum = samples[length - 1];//the sum of all samples
		int[] periods = new int[length];//record the number of each period
		for(int i = 0; i < length; i ++){
			// The first bucket whose running sum exceeds target wins, so bucket j is picked with
			// probability weight_j / sum. With weights 1 and 3 (running sums 1 and 4), a target of
			// 2.5 picks bucket 2.
			double target = new Random().nextDouble() * sum;//random point in the cumulative range
			for(int j = 0; j < length; j ++)//find which sample interval it belongs to
				if(target < samples[j]){
					periods[i] = j + 1;
					break;
				}
		}	
		
		for(int i = 0; i < length; i ++){
			int IOPS = (int)(periods[i] * scaleFactor);
			// Scaling can truncate to 0, so entries are clamped to 1. With factor 0.5, bucket 1
			// becomes 0, then 1.
			periods[i] = (IOPS > 0) ? IOPS : 1;
		}
		return periods;
	}
	
	private double[] getInterval(int length){
		//Pareto distribution
		//Range from 2.0 to 3.9
		final double xm = 1.0;
		final double a = 5.0;
		
		double[] samples = new double[length];
		for(int i = 0; i < length; i ++)
			samples[i] = pareto(xm, a, 2.0 + (double)(i + 1) / 10);
		
		for(int i = 1; i < length; i ++)
			samples[i] += samples[i - 1];
		
		double sum = samples[length - 1];
		double[] periods = new double[length];
		for(int i = 0; i < length; i ++){
			double target = new Random().nextDouble() * sum;
			for(int j = 0; j < length; j ++)
				if(target < samples[j]){
					periods[i] = 2.0 + (double)j / 10;
					break;
				}
		}	
		
		return periods;
	}
	
	private int[] getFileSize(int length){
		//Log normal distribution
		//Range from 1 to 100
		final double mu = 8.05;
		final double sigma = 2.58;
		double[] samples = new double[length];
		for(int i = 0; i< length; i ++)
			samples[i] = logNormal(mu, sigma, i + 1);
		
		System.out.println();
		
		for(int i = 1; i < length; i ++)
			samples[i] += samples[i - 1];
		
		double sum = samples[length - 1];
		int[] sizes = new int[length];
		for(int i = 0; i < length; i ++){
			double target = new Random().nextDouble() * sum;
			for(int j = 0; j < length; j ++)
				if(target < samples[j]){
					sizes[i] = j + 1;
					break;
				}
		}	
		
		return sizes;
	}
	
	
	/**
	 * Relative weight of x under a log-normal shape; constant factors cancel because callers only
	 * compare against fractions of the weights' total.
	 */
	private double logNormal(double mu, double sigma, int x){
		return (1 / (x * sigma * Math.pow(2 * Math.PI, 0))) * Math.exp(-1 * Math.pow(Math.log(x) - mu, 2) / (2 * Math.pow(sigma, 2)));
	}
	
	/**
	 * With xm = 1 and a = 5 this is 5 / x^6: about 0.058 at x = 2.1 and about 0.0012 at x = 4.0,
	 * so short pauses dominate.
	 */
	public double pareto(double xm, double a, double x){
		return a * Math.pow(xm, a) / Math.pow(x, a + 1);
	}
	
	public void showIOPS(){
		for(int i = 0; i < IOPSLen; i ++)
			System.out.print(IOPS[i] + " ");
		System.out.println();
	}
	
	public void showInterval(){
		for(int i = 0; i < IntervalLen; i ++)
			System.out.print(Interval[i] + " ");
		System.out.println();
	}
	
	public void showFileSize(){
		for(int i = 0; i < FileSizeLen; i ++)
			System.out.print(FileSize[i] + " ");
		System.out.println();
	}
	
	/**
	 * Creates one file per FileSize entry, named 0.txt to 99.txt under url, filled with zero
	 * bytes.
	 */
	public void writeFileIntoHDFS() throws Exception{
		OutputStream os = null;
		try{
			fs.mkdirs(new Path(url));
			for(int i = 0; i < FileSizeLen; i ++){
				os = fs.create(new Path(url + "/" + i + ".txt"));
				os.write(new byte[FileSize[i] * 10 * 1024], 0, FileSize[i] * 10 * 1024);
				os.close();
				// Nulling os after a successful close means the finally block only closes a stream
				// left open by a failed create or write.
				os = null;
			}
		}
		finally{
			IOUtils.closeStream(os);
		}
	}
	
	/**
	 * Runs one batch per simulated second until the clock equals the stop time exactly; equal
	 * start and stop run nothing, and an earlier stop wraps through midnight. A failed or
	 * interrupted read stops the run and returns 1 instead of 0.
	 */
	public int multiClientEvaluate(int process_h, int process_m, int process_s, int stop_h, int stop_m, int stop_s){
		// A cached pool adds threads as needed, so one second can run up to the largest IOPS entry
		// in parallel.
		ExecutorService service = Executors.newCachedThreadPool();
		CompletionService<Double> completion = new ExecutorCompletionService<Double>(service);
		while(!(process_h == stop_h && process_m == stop_m && process_s == stop_s)){
			// IOPS entries are at least 1, so latency is never empty and the average never divides
			// by zero.
			int velocity = IOPS[new Random().nextInt(IOPSLen)];
			double[] latency = new double[velocity];
			int requestNumber = getSessionSize(process_h, process_m, process_s);
			long begin = System.currentTimeMillis();
			for(int i = 0; i < velocity; i ++)
				completion.submit(new ClientExecutor(requestNumber));
			// Results arrive in completion order; that order does not matter, because only the
			// mean and tail are derived.
			for(int i = 0; i < velocity; i ++){
				try {
					latency[i] = completion.take().get();
				} catch (InterruptedException e) {
					e.printStackTrace();
					service.shutdownNow();
					return 1;
				} catch (ExecutionException e) {
					e.printStackTrace();
					service.shutdownNow();
					return 1;
				}
			}
			
			//get metrics
			double averageLatency = getAverageLatency(latency);
			double tailLatency = getTailLatency(latency);
			// getTailLatency returns 0 when fewer than 20 clients ran (19 * 0.05 truncates to 0),
			// so the printed tail falls back to the mean.
			System.out.println(String.format("%02d", process_h) + ":" + String.format("%02d", process_m) + ":" + String.format("%02d", process_s) + " Mean is " + String.format("%.2f", averageLatency) + 
					"; Tail is " + String.format("%.2f", (tailLatency > averageLatency ? tailLatency : averageLatency)));
			long end = System.currentTimeMillis();
			// Pads each batch to one second of wall-clock time; a batch slower than that starts
			// the next one at once, but the simulated clock still advances by one second.
			if(end - begin < 1000){
				try {
					Thread.sleep(1000 - (end - begin));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}//this ensures next one second  begins exactly,
			//not just after the last second ended.
			process_s ++;
			if(process_s >= 60){
				process_s = 0;
				process_m ++;
				if(process_m >= 60){
					process_m = 0;
					process_h ++;
					if(process_h > 23)
						process_h = 0;
				}
			}
		}
		service.shutdown();
		return 0;
	}
	
	private int getSessionSize(int h, int m, int s){
		int begin = SessionSize[h];
		// The hour after 23 is 0, so interpolation at 23:xx moves toward the midnight count.
		int end = SessionSize[(h + 1) > 23 ? 0: (h + 1)];
		// Interpolates linearly from this hour's count toward the next hour's. At 06:30:00 this
		// gives 23 + (int)((14 - 23) * 0.5) = 19.
		return (int)((end - begin) * ((double)(60 * m + s) / 3600)) + begin;
	}
	
	private double getAverageLatency(double[] latency){
		int length = latency.length;
		double sum = 0;
		for(int i = 0; i < length; i ++)
			sum += latency[i];
		return sum / length;
	}
	
	/**
	 * Each round finds the largest value strictly below the previous round's result, so the result
	 * is the tail-th largest distinct latency. With 100 clients, tail is 5; ties count once, and
	 * the result is 0 when there are fewer distinct positive values than rounds.
	 */
	private double getTailLatency(double[] latency){
		int length = latency.length;
		int tail = (int)(length * 0.05);
		
		double max = 0;
		double constrain = Double.MAX_VALUE;
		for(int i = 0; i < tail; i ++){
			max = 0;
			for(int j = 0; j < length; j ++){
				if(latency[j] > max && latency[j] < constrain)
					max = latency[j];
			}
			constrain = max;
		}
		return max;
	}
	
	/**
	 * Fills start and stop as hour, minute, second while it validates them; any range or count
	 * failure returns false.
	 */
	private static boolean checkInput(String[] args, int[] start, int[] stop){
		//check the number of arguments first
		if(args.length == 3){
			// A non-numeric field throws NumberFormatException out of main instead of returning
			// false.
			double factor = Double.parseDouble(args[0]);
			if(factor > 0 && factor <= 1){
				String[] temp = args[1].split(":");
				if(temp.length == 3){
					start[0] = Integer.parseInt(temp[0]);
					if(start[0] >= 0 && start[0] < 24){
						start[1] = Integer.parseInt(temp[1]);
						if(start[1] >= 0 && start[1] < 60){
							start[2] = Integer.parseInt(temp[2]);
							if(start[2] >= 0 && start[2] < 60){
								temp = args[2].split(":");
								if(temp.length == 3){
									stop[0] = Integer.parseInt(temp[0]);
									if(stop[0] >= 0 && stop[0] < 24){
										stop[1] = Integer.parseInt(temp[1]);
										if(stop[1] >= 0 && stop[1] < 60){
											stop[2] = Integer.parseInt(temp[2]);
											if(stop[2] >= 0 && stop[2] < 60)
												return true;
											else return false;
										}
										else return false;	
									}
									else return false;
								}
								else return false;
							}
							else return false;
						}
						else return false;
					}
					else return false;
				}
				else return false;
			}
			else return false;
		}
		else
			return false;
	}
	
	public static void main(String[] args) throws Exception{
		//the first argument is the scale number that scales down the load evaluation.
		//the second argument is the start time
		//the third argument is the stop time
		int[] start = new int[3];
		int[] stop = new int[3];
		if(!checkInput(args, start, stop)){
			System.out.println("Argument is not valid! This load need three arguments. First argument is scale factor, which is valid in range of (0.0, 1.0]; Second argument is the simulation start time, which is valid in HH:MM:SS; Third argument is the simulation stop time, which is valid in HH:MM:SS.");
			return;
		}
		double factor = Double.parseDouble(args[0]);
		
		AliCloudLoad ali = new AliCloudLoad(factor);
		// Runs before the evaluation, which reads these files.
		ali.writeFileIntoHDFS();
		if(ali.multiClientEvaluate(start[0], start[1], start[2], stop[0], stop[1], stop[2]) == 0)
			System.out.println("Alicloud Load Evaluation Finished Successfully.");
	}
	
	/**
	 * A non-static inner class that shares the outer fs, tables and url; latency accumulates in a
	 * field, so each instance is meant for a single call.
	 */
	class ClientExecutor implements Callable<Double>{
		private int readNumber;
		private long latency;		//millisecond

		public ClientExecutor(int readNumber){
			this.readNumber = readNumber;
			latency = 0;
		}
		
		@Override
		public Double call() throws Exception {
			InputStream is = null;
			for(int i = 0; i < readNumber; i ++){
				// The measured time covers only the open and the full read, because end is taken
				// before the pause.
				long begin = System.currentTimeMillis();
				int id = new Random().nextInt(FileSizeLen);
				// The buffer is exactly the file's size, so readFully reads the whole file.
				byte[] buf = new byte[FileSize[id] * 10 * 1024];
				is = fs.open(new Path(url + "/" + id + ".txt"));
				IOUtils.readFully(is, buf, 0, buf.length);
				long end = System.currentTimeMillis();
				Thread.sleep((long)Interval[new Random().nextInt(IntervalLen)]);
				latency += (end - begin);
				is.close();
			}
			// Mean milliseconds per read; readNumber comes from SessionSize interpolation, which
			// is at least 5, so this never divides by zero.
			return (double)latency / readNumber;
		}
		
	}
}
