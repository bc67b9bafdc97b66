package com.by.happypig.compiler;

import java.util.Arrays;

/**
 * The block store of GlobalMembersPuppyGoLanguage: 2000 blocks in parallel arrays, a pool of 400
 * parameter triples, and one start slot for each start code 1001 to 1006. A free block or slot
 * holds -1.
 */
public class splDataStruct
{
	public int blocks_size;
	public int blocks_use;
	public int[] code = new int[2000];
	public int[] codepre = new int[2000];
	public int[] codenxt = new int[2000];
	public int[] codepara = new int[2000];
	public int[] code_start_segment = new int[6];
	public int cpcomparalistsize;
	public int cpcomparalistuse;
	public int[][] codecomparalist = new int[400][GlobalMembersPuppyGoLanguage.DPCSize];

	public splDataStruct()
	{
		clear();
	}

	public void clear()
	{
		blocks_size = 0;
		blocks_use = 0;
		Arrays.fill(code, -1);
		Arrays.fill(codepre, -1);
		Arrays.fill(codenxt, -1);
		Arrays.fill(codepara, -1);
		Arrays.fill(code_start_segment, -1);
		cpcomparalistsize = 0;
		cpcomparalistuse = 0;
		for (int[] compara : codecomparalist)
		{
			Arrays.fill(compara, -1);
		}
	}
}
