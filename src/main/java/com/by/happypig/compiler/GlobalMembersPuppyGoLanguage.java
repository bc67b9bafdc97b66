/*
 * Keeps a program of numbered code blocks in the shared plBlocks store. Each block has a code, a
 * parameter, and previous and next indices that link blocks into chains. Some codes instead hold
 * an index into a pool of three-int parameter records. op_code_file_read1 builds chains from text
 * and uses the stsc stack to pair if/else/fi and loop/loop-end blocks, filling in their jump
 * targets. At run time, pl_RunExcInit points the main pointer at start segment 0, and each call to
 * pl_RunExcGetBlock returns one block to execute and advances the pointer. Messages and status
 * updates set a pending interrupt number, and the next step switches to the start segment with
 * that number.
 */
package com.by.happypig.compiler;

import android.util.Log;

import com.by.happypig.compiler.tangible.RefObject;

import java.util.Arrays;

public class GlobalMembersPuppyGoLanguage
{
	/**
	 * Number of ints in each parameter record, and also the length of DPCList.
	 */
	public static final int DPCSize = 3;
	/**
	 * Length of NPCList; pl_NeedPara scans exactly this many entries.
	 */
	public static final int NPCSize = 12;
	public static splDataStruct plBlocks = new splDataStruct();
	/**
	 * Codes whose single parameter is stored directly in codepara instead of as a record index.
	 */
	public static final int[] NPCList = new int[]
	{
		1007,
		1008,
		1009,
		3015,
		3016,
		3017,
		3018,
		3019,
		3020,
		4017,
		5003,
		5006
	};
	/**
	 * Condition codes; pl_GetJudgeType returns each code's position plus one.
	 */
	public static final int[] DPCList = new int[]
	{
		5001,
		5002,
		5005
	};
	public static plRunTimeStruct plRTC = new plRunTimeStruct();
	/**
	 * Names indexed by the exc_type that pl_RunExcGetBlock computes, 0 to 14.
	 */
	public static String[] exctype = new String[]
	{
		"idle",
		"start",
		"msg_send",
		"sleep",
		"exc_action",
		"exc_sound",
		"exc_emoji",
		"if_yes",
		"if_no",
		"else",
		"if_end",
		"loop_yes",
		"loop_no",
		"loop_end",
		"var"
	};
	/**
	 * Stack of open block ids used by the loader; a 129th push without a pop throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int[] stsc_id = new int[128];
	public static int stsc_top = 0;
	public static void plBlocksClear()
	{
		plBlocks.clear();
	}

	/**
	 * Gives the head block of start segment cs; -1 marks an empty segment, as the checks in
	 * pl_BlockCreate show.
	 */
	public static int pl_BlockGetStart(int cs)
	{
		return plBlocks.code_start_segment[cs];
	}

	/**
	 * Maps codes 1001..1006 to segments 0..5, so 1003 gives 2; para is ignored.
	 */
	public static int pl_BlockStartJudge(int code, int para)
	{
		return (code >= 1001 && code <= 1006) ? (code - 1001) : -1;
	}

	/**
	 * Allocates a parameter record. While fewer than 400 indices have been handed out, it takes
	 * the next fresh one. After that, it scans for a slot whose first value is -1, which is how
	 * pl_ComParaDel marks free slots. Returns -1 when no slot is found.
	 */
	public static int pl_ComParaAdd(int[] compara)
	{
        int id = -1;
		int retn = -1;
		if (plBlocks.cpcomparalistsize <= 400)
		{
			if (plBlocks.cpcomparalistuse >= 400) //no list now, finding a free one
			{
				for (int i = 0; i < 400; i++)
				{
					if (plBlocks.codecomparalist[i][0] == -1)
					{
						id = i;
						break;
					}
				}
			}
			else
			{
				id = plBlocks.cpcomparalistuse++;
			}
			Log.e("zy","pl_ComParaAdd id = "+id+"("+plBlocks.cpcomparalistsize+")("+plBlocks.cpcomparalistuse+")");
			if (id == -1)
			{
				return retn;
			}
			else
			{
				for (int i = 0; i < DPCSize; i++)
				{
					plBlocks.codecomparalist[id][i] = compara[i];
				}
				retn = id;
				plBlocks.cpcomparalistsize++;
			}
		}
		return retn;
	}

	/**
	 * Setting the first value to -1 is what makes the slot findable again by the scan in
	 * pl_ComParaAdd.
	 */
	public static void pl_ComParaDel(int id)
	{
		plBlocks.codecomparalist[id][0] = -1;
		plBlocks.codecomparalist[id][1] = -1;
		plBlocks.codecomparalist[id][2] = -1;
		plBlocks.cpcomparalistsize--;
	}

	/**
	 * Returns 1 when code is in NPCList, otherwise 0.
	 */
	public static int pl_NeedPara(int code)
	{
		int retn = 0;
		for (int i = 0; i < NPCSize; i++)
		{
			if (code == NPCList[i])
			{
				retn = 1;
				break;
			}
		}
		return retn;
	}

	/**
	 * Gives 1 for 5001 (if), 2 for 5002 (if-else), 3 for 5005 (loop) and 0 for any other code.
	 */
	public static int pl_GetJudgeType(int code)
	{
		for (int i = 0; i < DPCSize; i++)
		{
			if (code == DPCList[i])
			{
				return i + 1;
			}
		}
		return 0;
	}

	/**
	 * A nonzero result means the block's codepara is a record index: 2024 gives 1, 4018 gives 2,
	 * condition codes give 3 and 5007 gives 4.
	 */
	public static int pl_GetComType(int code)
	{
		return code == 2024 ? 1 : code == 4018 ? 2 : pl_GetJudgeType(code) > 0 ? 3 : code == 5007 ? 4 : 0;
	}

	/**
	 * Packs raw values into a three-int record by type; an unknown type leaves tpara untouched.
	 * Type 1 needs at least four source values and type 2 needs eight.
	 */
	public static void plComParaMake(int[] spara, int[] tpara, int type)
	{
		switch (type)
		{
		case 1:
			// Example: spara[0]=3 and spara[1]=2 give 3 + (2 << 8) = 515.
			tpara[0] = spara[0] + (spara[1] << 8);
			tpara[1] = spara[2] + (spara[3] << 8) + (spara[3] << 16);
			tpara[2] = spara[3];
			break;
		case 2:
			tpara[0] = spara[0] + (spara[1] << 8) + (spara[2] << 16);
			tpara[1] = spara[3] + (spara[4] << 8) + (spara[5] << 16);
			tpara[2] = spara[6] + (spara[7] << 8);
			break;
		// Condition records keep only the judge and the jump target; the third value is always 0.
		case 3:
			tpara[0] = spara[0];
			tpara[1] = spara[1];
			tpara[2] = 0;
			break;
		case 4:
			tpara[0] = spara[0];
			tpara[1] = spara[1];
			tpara[2] = spara[2];
			break;
		default:
			break;
		}
	}

	/**
	 * Allocates a block slot the same way pl_ComParaAdd does, with 2000 fresh indices and then a
	 * scan for code -1. Returns -1 when full, -3 when the start segment is already taken, and
	 * otherwise the new id. The new block starts unlinked.
	 */
	public static int pl_BlockCreate(int code, int[] para)
	{
		int id = -1;
		int[] compara = new int[DPCSize];
		int retn = 0;
		if (plBlocks.blocks_size <= 2000)
		{
			if (plBlocks.blocks_use >= 2000) //no list now, finding a free one
			{
				for (int i = 0; i < 2000; i++)
				{
					if (plBlocks.code[i] == -1)
					{
						id = i;
						break;
					}
				}
			}
			else
			{
				id = plBlocks.blocks_use++;
			}
			if (id == -1)
			{
				return -1;
			}
			else
			{
                int ctype;

				int si = pl_BlockStartJudge(code, para[0]);
				if (si != -1) //start
				{
					if (plBlocks.code_start_segment[si] != -1)
					{
						return -3;
					}
					// Registers the new block as the head of its start segment.
					plBlocks.code_start_segment[si] = id;
				}
				plBlocks.code[id] = code;
				plBlocks.codepre[id] = -1;
				plBlocks.codenxt[id] = -1;
				ctype = pl_GetComType(code);
				if (ctype != 0)
				{
					plComParaMake(para, compara, ctype);
					// The stored record index is -1 when the record pool is full.
					plBlocks.codepara[id] = pl_ComParaAdd(compara);
					Log.e("zy1","plBlocks.codepara[id]="+plBlocks.codepara[id]);
				}
				else if (pl_NeedPara(code) > 0)
				{
					plBlocks.codepara[id] = para[0];
				}
				else
				{
					plBlocks.codepara[id] = -1;
				}
				retn = id;
				plBlocks.blocks_size++;
				System.out.printf("Blocks Create <%d><%d>\r\n", id, code);
			}
		}
		return retn;
	}

	/**
	 * Replaces the code and parameter of an existing block while keeping its links. The start
	 * segment registration is left unchanged.
	 */
	public static int pl_BlockModify(int id, int code, int[] para)
	{
		int[] compara = new int[GlobalMembersPuppyGoLanguage.DPCSize];
		int ctype = pl_GetComType(plBlocks.code[id]);
		System.out.printf("ctype = %d\r\n", ctype);
		if (ctype != 0) //origin is comx
		{
			// Freeing before allocating lets the scan hand back the same slot once fresh record
			// indices run out.
			pl_ComParaDel(plBlocks.codepara[id]);
		}
		plBlocks.code[id] = code;
		ctype = pl_GetComType(code);
		if (ctype != 0) //new is comx
		{
			GlobalMembersPuppyGoLanguage.plComParaMake(para, compara, ctype);
			plBlocks.codepara[id] = pl_ComParaAdd(compara);
		}
		else if (GlobalMembersPuppyGoLanguage.pl_NeedPara(code) != 0)
		{
			System.out.printf("~~ code = %d\r\n", code);
			plBlocks.codepara[id] = para[0];
		}
		else
		{
			plBlocks.codepara[id] = -1;
		}
		System.out.printf("pl_BlockModify:<%d>,<%d>,<%d>[%d]\r\n", id, code, plBlocks.codepara[id], ctype);
		return id;
	}

	/**
	 * Patches block id1's parameter and rewrites it through pl_BlockModify with the same code.
	 * Types 1 and 2 start from a copy of the current record, so the block must already hold one.
	 * Type 1 sets value 1, and type 2 sets values 0 and 1. Type 3 starts from zeros and sets value
	 * 0, which suits else and loop-end blocks whose parameter is a plain value.
	 */
	public static void pl_ComxParaAdd(int id1, int type, int add1, int add2)
	{
		int paraid;
		int code = plBlocks.code[id1];
		int[] compara = new int[DPCSize];
		if (type != 3)
		{
			paraid = plBlocks.codepara[id1];
			System.out.printf("paraid = %d\r\n", paraid);
			for (int i = 0; i < DPCSize; i++)
			{
				compara[i] = plBlocks.codecomparalist[paraid][i];
				System.out.printf("<%d>", compara[i]);
			}
			System.out.print("\r\n");
		}
		switch (type)
		{
		case 1:
			compara[1] = add1;
			break;
		case 2:
			compara[0] = add1;
			compara[1] = add2;
			break;
		case 3:
			compara[0] = add1;
			break;
		default:
			break;
		}
		// The rewrite frees the old record and allocates a new one, so the block's record index
		// may change.
		pl_BlockModify(id1, code, compara);
	}

	/**
	 * Splices the block's neighbours together, frees its start segment and record, and marks the
	 * slot free with code -1.
	 */
	public static int pl_BlockDelete(int id)
	{
		int code = plBlocks.code[id];
		int para = plBlocks.codepara[id];
		int cnxt = plBlocks.codenxt[id];
		int cpre = plBlocks.codepre[id];
		int si = pl_BlockStartJudge(code, para);
		if (si != -1)
		{
			plBlocks.code_start_segment[si] = -1;
		}
		if (GlobalMembersPuppyGoLanguage.pl_GetComType(code) != 0)
		{
			pl_ComParaDel(para);
		}
		plBlocks.codepara[id] = -1;
		plBlocks.code[id] = -1;
		if (cnxt != -1)
		{
			plBlocks.codepre[cnxt] = cpre;
		}
		if (cpre != -1)
		{
			plBlocks.codenxt[cpre] = cnxt;
		}
		plBlocks.codenxt[id] = -1;
		plBlocks.codepre[id] = -1;
		plBlocks.blocks_size--;
		return 0;
	}

	/**
	 * Reads the next id before deleting, because pl_BlockDelete resets codenxt to -1.
	 */
	public static int pl_BlockDelGroup(int id)
	{
		int next;
		while (id != -1)
		{
			next = plBlocks.codenxt[id];
			pl_BlockDelete(id);
			id = next;
		}
			return 0;
	}

	/**
	 * Follows next links until -1 and returns the last block of id's chain.
	 */
	public static int pl_GetTailBlock(int id)
	{
		while (plBlocks.codenxt[id] != -1)
		{
			id = plBlocks.codenxt[id];
		}
		return id;
	}

	/**
	 * Moves the chain from idn through its tail to sit right after idp. If idn had a predecessor,
	 * that part of the chain is cut off before idn. Example: with A->B and X->Y, linking A to X
	 * gives A->X->Y->B.
	 */
	public static int pl_BlockLink(int idp, int idn)
	{
		int idsp = idp;
		int idsn = plBlocks.codenxt[idsp];
		int idjh = idn;
		// The tail is found before any link changes, so it belongs to idn's own chain rather than
		// the merged one.
		int idjt = pl_GetTailBlock(idn);
		if (plBlocks.codepre[idn] != -1)
		{
			plBlocks.codenxt[plBlocks.codepre[idn]] = -1; //have been modify
			plBlocks.codepre[idn] = -1; //have been modify
		}
		plBlocks.codenxt[idsp] = idjh;
		plBlocks.codepre[idjh] = idsp;
		plBlocks.codenxt[idjt] = idsn;
		if (idsn != -1)
		{
			plBlocks.codepre[idsn] = idjt;
		}
		return 0;
	}

	/**
	 * Returns -1 if idn is not idp's next, -2 if the back link disagrees, and 0 after splitting
	 * them into two chains.
	 */
	public static int pl_BlockCut(int idp, int idn)
	{
		int retn = -1;
		if (plBlocks.codenxt[idp] == idn)
		{
			if (plBlocks.codepre[idn] != idp)
			{
				retn = -2;
			}
			else
			{
				plBlocks.codenxt[idp] = -1;
				plBlocks.codepre[idn] = -1;
				retn = 0;
			}
		}
		return retn;
	}

	/**
	 * Builds a matched control structure into ids (up to three entries) and returns how many
	 * blocks it made, or 0 for an unknown type. The blocks are created with zero parameters and
	 * linked first, so their ids exist. Then the opening block is modified to hold the judge code
	 * and the id of the block it jumps to when the judge fails.
	 */
	public static int pl_ComBlocksCreate(int[] ids, int judge, int type)
	{
		int[] ipara = new int[DPCSize];
		int sz = 0;
		switch (type)
		{
		case 1: //if
			ids[0] = pl_BlockCreate(5001, ipara);
			ids[1] = pl_BlockCreate(5004, ipara);
			pl_BlockLink(ids[0], ids[1]);
			ipara[0] = judge;
			ipara[1] = ids[1];
			pl_BlockModify(ids[0], 5001, ipara);
			sz = 2;
			break;
		case 2: //if-else
			ids[0] = pl_BlockCreate(5002, ipara);
			ids[1] = pl_BlockCreate(5003, ipara);
			ids[2] = pl_BlockCreate(5004, ipara);
			pl_BlockLink(ids[0], ids[1]);
			pl_BlockLink(ids[1], ids[2]);
			ipara[0] = judge;
			ipara[1] = ids[1];
			ipara[2] = ids[2];
			pl_BlockModify(ids[0], 5002, ipara);
			// The else block is in NPCList, so pl_BlockModify stores this value directly: the id
			// of the if-end block.
			ipara[0] = ids[2];
			pl_BlockModify(ids[1], 5003, ipara);
			sz = 3;
			break;
		case 3: //loop
			ids[0] = pl_BlockCreate(5005, ipara);
			ids[1] = pl_BlockCreate(5006, ipara);
			pl_BlockLink(ids[0], ids[1]);
			ipara[0] = judge;
			ipara[1] = ids[1];
			pl_BlockModify(ids[0], 5005, ipara);
			// The loop-end block's parameter points back to the loop head, which is how execution
			// repeats.
			ipara[0] = ids[0];
			pl_BlockModify(ids[1], 5006, ipara);
			sz = 2;
			break;
		default:
			break;
		}
		return sz;
	}

	/**
	 * Removes the opening block, the block named in its record's second value, and, for if-else,
	 * the end block held as the else's parameter. All ids are read before any deletion clears
	 * them. Body blocks between them stay in the surrounding chain because pl_BlockDelete splices
	 * neighbours.
	 */
	public static void pl_ComBlockDelete(int id)
	{
		int code = plBlocks.code[id];
		int ctype = pl_GetJudgeType(code);
        int id2;
		int id3 = -1;
		int para = plBlocks.codepara[id];
		id2 = plBlocks.codecomparalist[para][1];
		if (ctype == 2)
		{
			id3 = plBlocks.codepara[id2];
		}
		pl_BlockDelete(id);
		pl_BlockDelete(id2);
		if (id3 != -1)
		{
			pl_BlockDelete(id3);
		}
	}

	/**
	 * Clears the pending message, status and variables, clears the interrupt pointer, and starts
	 * main at segment 0's head (-1 if empty).
	 */
	public static int pl_RunExcInit()
	{
		plRTC.pl_RunExcInteMsg = 0;
		plRTC.pl_RunExcStatusPosi = 0;
		plRTC.pl_RunExcStatusIR = 0;
		plRTC.pl_RunExcIPInterrupt = -1;
		plRTC.pl_RunExcIPMain = pl_BlockGetStart(0);
		Arrays.fill(plRTC.pl_RUnExcVar, 0);
		return 0;
	}

	/**
	 * Reads position from status[3] and IR from status[4], so status needs at least five entries.
	 * The message is chosen in priority order. Position leaving 0 gives 4. Otherwise status[2]
	 * gives 3, status[0] gives 1, status[1] gives 2, and IR rising from 0 to 1 gives 5. If none
	 * apply, the pending message is kept.
	 */
	public static int pl_RunExcSetStatus(int status[])
	{
		int bak_posi = plRTC.pl_RunExcStatusPosi;
		int bak_ir = plRTC.pl_RunExcStatusIR;
		plRTC.pl_RunExcStatusPosi = status[3];
		plRTC.pl_RunExcStatusIR = status[4];
		if (bak_posi == 0 && plRTC.pl_RunExcStatusPosi != 0)
		{
			plRTC.pl_RunExcInteMsg = 4;
		}
		else if (status[2] != 0)
		{
			plRTC.pl_RunExcInteMsg = 3;
		}
		else if (status[0] != 0)
		{
			plRTC.pl_RunExcInteMsg = 1;
		}
		else if (status[1] != 0)
		{
			plRTC.pl_RunExcInteMsg = 2;
		}
		else if (bak_ir == 0 && plRTC.pl_RunExcStatusIR == 1)
		{
			plRTC.pl_RunExcInteMsg = 5;
		}
		return 0;
	}

	/**
	 * Messages 1 to 3 set the pending message directly. Message 4 resets position, and 8 clears
	 * IR. Messages 5 and 6 set position 1 or 2 and raise message 4 only when position was 0.
	 * Message 7 raises 5 only on IR's rise. Example: message 5 sent twice raises 4 once.
	 */
	public static int pl_RunExcSetMsg(int msg)
	{
		Log.e("msg","msg="+msg);
		int bak_posi = plRTC.pl_RunExcStatusPosi;
		int bak_ir = plRTC.pl_RunExcStatusIR;
		switch (msg)
		{
		case 1:
			plRTC.pl_RunExcInteMsg = 1;
			break;
		case 2:
			plRTC.pl_RunExcInteMsg = 2;
			break;
		case 3:
			plRTC.pl_RunExcInteMsg = 3;
			break;
		case 4:
			plRTC.pl_RunExcStatusPosi = 0;
			break;
		case 5:
			plRTC.pl_RunExcStatusPosi = 1;
			if (bak_posi == 0)
			{
				plRTC.pl_RunExcInteMsg = 4;
			}
			break;
		case 6:
			plRTC.pl_RunExcStatusPosi = 2;
			if (bak_posi == 0)
			{
				plRTC.pl_RunExcInteMsg = 4;
			}
			break;
		case 7:
			plRTC.pl_RunExcStatusIR = 1;
			if (bak_ir == 0)
			{
				plRTC.pl_RunExcInteMsg = 5;
			}
			break;
		case 8:
			plRTC.pl_RunExcStatusIR = 0;
			break;
		default:
			break;
		}
		return 0;
	}

	/**
	 * Codes 6001 to 6003 test position 0, 1 or 2, and 6004 and 6005 test IR 1 and 0. Any other
	 * code below 7000000 yields false.
	 */
	public static boolean pl_RunExcStatusJudge(int judge)
	{
		boolean retn = false;
		System.out.printf("pl_RunExcStatusJudge judge = %d<%d,%d>\r\n", judge, plRTC.pl_RunExcStatusPosi, plRTC.pl_RunExcStatusIR);
		switch (judge)
		{
		case 6001:
			retn = plRTC.pl_RunExcStatusPosi == 0 ? true : false;
			break;
		case 6002:
			retn = plRTC.pl_RunExcStatusPosi == 1 ? true : false;
			break;
		case 6003:
			retn = plRTC.pl_RunExcStatusPosi == 2 ? true : false;
			break;
		case 6004:
			retn = plRTC.pl_RunExcStatusIR == 1 ? true : false;
			break;
		case 6005:
			retn = plRTC.pl_RunExcStatusIR == 0 ? true : false;
			break;
		default:
			// Codes from 7000000 up pack a variable comparison as decimal digits. For example,
			// 7031105 gives vid 3, op 1 (equal) and target 105. A target above 100 names variable
			// tar%100, here 5, while 0 to 100 is a literal. An unknown op yields false.
			if (judge >= 7000000)
			{
				int vid = (judge / 10000) % 100;
				int op = (judge / 1000) % 10;
				int tar = judge % 1000;
				if (tar > 100)
				{
					tar = plRTC.pl_RUnExcVar[tar % 100];
				}
				switch (op)
				{
				case 1:
					retn = (plRTC.pl_RUnExcVar[vid] == tar) ? true : false;
					break;
				case 2:
					retn = (plRTC.pl_RUnExcVar[vid] >= tar) ? true : false;
					break;
				case 3:
					retn = (plRTC.pl_RUnExcVar[vid] > tar) ? true : false;
					break;
				case 4:
					retn = (plRTC.pl_RUnExcVar[vid] < tar) ? true : false;
					break;
				case 5:
					retn = (plRTC.pl_RUnExcVar[vid] <= tar) ? true : false;
					break;
				default:
					break;
				}
			}
			break;
		}
		return retn;
	}

	/**
	 * Example: val 103 reads variable 3. Op 1 assigns, 2 adds and 3 subtracts; any other op leaves
	 * the variable alone.
	 */
	public static int pl_RunExcVarOp(int vid, int op, int val, RefObject<String> msg)
	{
		if (val > 100)
		{
			val = plRTC.pl_RUnExcVar[val % 100];
		}
			switch (op)
			{
			case 1: //=
				plRTC.pl_RUnExcVar[vid] = val;
				break;
			case 2: //+
				plRTC.pl_RUnExcVar[vid] += val;
				break;
			case 3: //-
				plRTC.pl_RUnExcVar[vid] -= val;
				break;
			default:
				break;
			}
			// The letter is vid + 'a' - 1, so vid 1 prints as "var a = ...".
			msg.argValue = String.format("var %c = %d", vid +'a' -1, plRTC.pl_RUnExcVar[vid]);
			return 0;
	}

	/**
	 * Performs one execution step and returns the block to run, or -1 when the active chain is
	 * exhausted. The interrupt chain, when set, runs in preference to main.
	 */
	public static int pl_RunExcGetBlock(String exc)
	{
		int exc_block;
		int exc_type = 0;
		int exc_next = -1;
		int jjflag = 0;
		//interrupt
		if (plRTC.pl_RunExcInteMsg != 0)
		{
			// A message only switches chains if that start segment exists; the message is cleared
			// either way.
			int tempinter = pl_BlockGetStart(plRTC.pl_RunExcInteMsg);
			if (tempinter != -1)
			{
				plRTC.pl_RunExcIPInterrupt = tempinter;
			}
			plRTC.pl_RunExcInteMsg = 0;
		}
		if (plRTC.pl_RunExcIPInterrupt != -1)
		{
			exc_block = plRTC.pl_RunExcIPInterrupt;
		}
		else
		{
			exc_block = plRTC.pl_RunExcIPMain;
		}
		if (exc_block == -1)
		{
			exc_type = 0;
		}
		else
		{
            int code;
            int para;
            int next;
			code = plBlocks.code[exc_block];
			para = plBlocks.codepara[exc_block];
			next = plBlocks.codenxt[exc_block];

			if (code >= 1001 && code <= 1008) //start
			{
				exc_type = 1;
			}
			else if (code == 1009) //msg_send
			{
				exc_type = 2;
			}
			else if (code == 1010) //sleep
			{
				exc_type = 3;
			}
			else if (code >= 2001 && code <= 2024) //exc_action
			{
				exc_type = 4;
			}
			else if (code >= 3001 && code <= 3020) //exc_sound
			{
				exc_type = 5;
			}
			else if (code >= 4001 && code <= 4018) //exc_emoji
			{
				exc_type = 6;
			}
			else if (code == 5001 || code == 5002) //if
			{
				// A false judge jumps to the record's second value. For if that is the end block,
				// and for if-else it is the else block. jjflag stops the redirect below from
				// applying.
				if (pl_RunExcStatusJudge(plBlocks.codecomparalist[para][0]) == true)
				{
					exc_type = 7;
				}
				else
				{
					exc_type = 8;
					next = plBlocks.codecomparalist[para][1];
					jjflag = 1;
				}
			}
			else if (code == 5003) //else
			{
				exc_type = 9;
			}
			else if (code == 5004) //if end
			{
				exc_type = 10;
			}
			else if (code == 5005) //loop
			{
				if (pl_RunExcStatusJudge(plBlocks.codecomparalist[para][0]) == true)
				{
					exc_type = 11;
				}
				else
				{
					// A failed loop jumps to its loop-end block, which then continues to the block
					// after it.
					exc_type = 12;
					jjflag = 1;
					next = plBlocks.codecomparalist[para][1];
				}
			}
			else if (code == 5006) //loop end
			{
				exc_type = 13;
			}
			else if (code == 5007) //var
			{
				exc_type = 14;
				RefObject<String> msgRef = new RefObject<String>(exc);
				pl_RunExcVarOp(plBlocks.codecomparalist[para][0], plBlocks.codecomparalist[para][1], plBlocks.codecomparalist[para][2], msgRef);
			}
			// Reaching an else on the normal path skips to its end block. Reaching a loop end
			// jumps back to the loop head stored in its parameter.
			if (next != -1 && jjflag == 0)
			{
				if (plBlocks.code[next] == 5003 || plBlocks.code[next] == 5006)
				{
					next = plBlocks.codepara[next];
				}
			}
			exc_next = next;
		}
		if (exc_type != 14)
		{
			String temps = exctype[exc_type];
		}
		// Only the active pointer advances. When the interrupt chain reaches -1, main resumes on
		// the next call.
		if (plRTC.pl_RunExcIPInterrupt != -1)
		{
			plRTC.pl_RunExcIPInterrupt = exc_next;
		}
		else
		{
			plRTC.pl_RunExcIPMain = exc_next;
		}
		return exc_block;
	}

	public static int pl_RunExcStop()
	{
		System.out.print("miao~\r\n");
		return 0;
	}

	public static void op_run_read_msg(int msg)
	{
		pl_RunExcSetMsg(msg);
	}

	public static void op_run_status_read(int[] status)
	{
		pl_RunExcSetStatus(status);
	}

	/**
	 * Lists live blocks among the indices handed out so far, then the six start segments.
	 */
	public static void op_allblock_show()
	{
		int i;
		System.out.print("blocks:\r\n");
		for (i = 0; i < plBlocks.blocks_use; i++)
		{
			if (plBlocks.code[i] != -1)
			{
				System.out.printf("<%d>[%d,pre:%d,nxt:%d]", i, plBlocks.code[i], plBlocks.codepre[i], plBlocks.codenxt[i]);
				if (pl_NeedPara(plBlocks.code[i]) != 0)
				{
					System.out.printf("(%d)", plBlocks.codepara[i]);
				}
				else
				{
					// For codes outside NPCList, a parameter other than -1 is a record index, so
					// its three values are printed.
					if (plBlocks.codepara[i] != -1)
					{
						System.out.printf("(%d %d %d %d) ", plBlocks.codepara[i], plBlocks.codecomparalist[plBlocks.codepara[i]][0], plBlocks.codecomparalist[plBlocks.codepara[i]][1], plBlocks.codecomparalist[plBlocks.codepara[i]][2]);
					}
				}
				System.out.print("\r\n");
			}
		}
		System.out.print("start:\r\n");
		for (i = 0; i < 6; i++)
		{
			if (plBlocks.code_start_segment[i] != -1)
			{
				System.out.printf("[%d - %d]\r\n", i, plBlocks.code_start_segment[i]);
			}
		}
	}

	public static void op_stsc_push(int id)
	{
		stsc_id[stsc_top++] = id;
	}

	/**
	 * Returns -1 when the stack is empty.
	 */
	public static int op_stsc_pop()
	{
		if (stsc_top > 0)
		{
			return stsc_id[--stsc_top];
		}
		else
		{
			return -1;
		}
	}

    /**
     * Each line holds a code followed by an optional parameter, separated by spaces. Lines with an
     * empty first token are skipped. Code 0 ends the current chain, so the next block starts a new
     * chain. The para array is reused from line to line.
     */
    public static void op_code_file_read1(String codes)
    {
        int code;  int para[];
        para = new int[8];
        int pre = -1; int end = 0;
        String[] codeLines = codes.split("\n");
        for(int k=0;k<codeLines.length;k++) {
            String[] codeLine = codeLines[k].split(" ");
            if(!codeLine[0].isEmpty()){
                code = Integer.parseInt(codeLine[0]);
                    if (code != 0) {
                        if (code != 2024 && code != 4018) {
                            // 5003 and 5006 are in NPCList but get their parameters from matching,
                            // not from the text. The condition codes read their judge code here.
                            if (pl_NeedPara(code) != 0 && code != 5003 && code != 5006) {
                                para[0] = Integer.parseInt(codeLine[1]);
                            } else if(code==5001||code==5002||code==5005) {
                                para[0] = Integer.parseInt(codeLine[1]);
                            }
                        }
                        int id = pl_BlockCreate(code, para);
                        int loop = 0;
                        switch (code) {
                            case 5001://if
                                op_stsc_push(id);
                                break;
                            case 5002://if-else
                                op_stsc_push(id);
                                break;
                            case 5003://else
                                op_stsc_push(id);
                                break;
                            case 5004://fi
                                // A fi closes the innermost open if, or an else. Example: the
                                // lines "5002 6001", "2001", "5003", "2002", "5004" give ids 0 to
                                // 4. At 5004 the stack pops 2, then 0. Block 0's jump target
                                // becomes 2, and block 2's parameter becomes 4.
                                loop = op_stsc_pop(); //judge next
                                // A closing line with no open block pops -1, and code[-1] throws
                                // ArrayIndexOutOfBoundsException.
                                if (plBlocks.code[loop] == 5001) //if
                                {
                                    pl_ComxParaAdd(loop, 1, id, -1);
                                } else if (plBlocks.code[loop] == 5003) //else
                                {
                                    int head = op_stsc_pop(); //judge next if (if else)
                                    if (plBlocks.code[head] == 5002) //if-else
                                    {
                                        pl_ComxParaAdd(head, 1, loop, -1); //if para2
                                        pl_ComxParaAdd(loop, 3, id, -1); //else para1
                                    }
                                }
                                break;
                            case 5005://loop
                                op_stsc_push(id);
                                break;
                            case 5006://loop end
                                loop = op_stsc_pop(); //judge next
                                // Sets the loop head's failure target to the end block and makes
                                // the end block point back at the head.
                                if (plBlocks.code[loop] == 5005) //loop
                                {
                                    pl_ComxParaAdd(loop, 1, id, -1);
                                    pl_ComxParaAdd(id, 3, loop, -1);
                                }
                                break;
                            default:
                                break;
                        }
                        // The new block has no successor, so the link simply appends it to the
                        // chain built from earlier lines.
                        if (pre != -1) {
                            pl_BlockLink(pre, id);
                        }
                        pre = id;
                    } else {
                        pre = -1;
                    }
                    if (end != 0) {
                        break;
                    }
        }
    }
    }
    }
