/*
 * Defines an editing operation that runs its single child operation and writes that child's string
 * result, converted to lower case, into the caller's result slot.
 */
package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

class SktOperationMakeLowerCase extends SktOperation
{
	public SktOperationMakeLowerCase(SktDataEditingProfile profile)
	{
		super(profile);
	}

	public long getParameterCount()
	{
		return 1;
	}

	public boolean checkIfParametersAreCorrect()
	{
		boolean isFundamentallyCorrect = false;

		// Exactly one child is accepted, so an empty list or two children both fail, as does a
		// child whose result cannot be a string.
		if (_operationsList.GetCount() == getParameterCount())
		{
			SktList.Position position = _operationsList.GetHeadPosition();
			if (position.IsValid())
			{
				SktOperation operation = (SktOperation) position.GetNext();
				isFundamentallyCorrect = operation.canResultBeAString();
			}
		}

		return isFundamentallyCorrect;
	}
	
	public long run(SktOperationResult []result)
	{
		long rc = 0;
		SktOperationResult []results1 = new SktOperationResult[1];
		
		SktList.Position position = _operationsList.GetHeadPosition();
		if (position.IsValid())
		{
			SktOperation operation = (SktOperation) position.GetNext();

			rc = operation.run(results1);
			rc = SktDebug.DBGSKT_EVAL(rc, "operation.run(ResultParam1)");
		}

		if (SktScanErrors.SKTSUCCESS(rc))
		{
			// The child has already run here, so a null output array only stops the conversion and
			// returns -18.
			if (result == null)
				rc = -18;
			else
				result[0] = new SktOperationResult();
		}

		if (SktScanErrors.SKTSUCCESS(rc))
		{
			// String.toLowerCase() without an argument follows the default locale's case rules.
			String stringResult = results1[0].getResultString().toLowerCase();

			// Write the converted string
			rc = result[0].WriteResult(stringResult);
			rc = SktDebug.DBGSKT_EVAL(rc, "result[0].WriteResult(stringResult)");
		}
		
		return rc;
	}

	public int getResultType()
	{
		return 1;
	}
}
