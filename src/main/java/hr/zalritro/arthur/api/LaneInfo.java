/*
 * Turns a JSON array of per-lane bit flags, with an optional array of highlighted flags, into
 * Enums.Lane values. Both flag sets are folded into Arrow bits and passed to
 * Enums.Lane.fromArrows. Lanes are walked from the last index down, so the output reverses the
 * input order.
 */
package hr.zalritro.arthur.api;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LaneInfo 
{
    public static List<Enums.Lane> fromJson(JSONArray laneInfo, JSONArray maskedLaneInfo)
    {
        List<Enums.Lane> lanes = new ArrayList<>();

        // Empty for a null or empty laneInfo, or for a masked array of the same length while every
        // laneInfo entry is equal.
        if (shouldHideLanes(laneInfo, maskedLaneInfo))
            return lanes;

        try
        {
            SparseIntArray maskedMap = getMaskedMap(maskedLaneInfo);

            for (int idx = laneInfo.length() - 1; idx >= 0; --idx)
            {  
                // SparseIntArray.get gives 0 for a lane with no masked entry, which yields a
                // non-driving "__" lane.
                int highlightArrows = toLaneArrows(maskedMap.get(idx));
                int allArrows = toLaneArrows(laneInfo.getInt(idx));

                Enums.Lane lane = Enums.Lane.fromArrows(highlightArrows, allArrows);
                // A driving combination with no matching Lane is dropped.
                if (lane != null)
                    lanes.add(lane);
            }
        } catch(JSONException e)
        {
            // On a JSON error the lanes collected so far are returned.
            e.printStackTrace();
        }

        return lanes;
    }

    private static boolean shouldHideLanes(JSONArray laneInfo, JSONArray maskedLaneInfo)
    {
        if (laneInfo == null || laneInfo.length() == 0)
            return true;

        return maskedLaneInfo != null && laneInfo.length() == maskedLaneInfo.length() && allInfoSame(laneInfo);
    }

    private static boolean allInfoSame(JSONArray laneInfo)
    {
        try
        {
            int firstLaneInfo = laneInfo.getInt(0);

            for (int i = 1; i < laneInfo.length(); ++i)
                if (laneInfo.getInt(i) != firstLaneInfo)
                    return false;
            return true;
        }
        catch(JSONException e) {
            e.printStackTrace();
            // A read error counts as all-same, so the lanes get hidden.
            return true;
        }
    }

    private static int toLaneArrows(Integer laneInfo)
    {
        int rv = 0;
        if (laneInfo == null) laneInfo = 0;

        // e.g. flags 0x11 (bits 0 and 4) give STRAIGHT | LEFT = 6.
        if ((laneInfo & (1 << 0)) != 0)
            rv |= Enums.Arrow.STRAIGHT.val;
        if ((laneInfo & ( (1 << 1) | (1 << 2) | (1 << 3) | (1 << 8) )) != 0)
            rv |= Enums.Arrow.RIGHT.val;
        if ((laneInfo & ( (1 << 4) | (1 << 5) | (1 << 6) | (1 << 7) )) != 0)
            rv |= Enums.Arrow.LEFT.val;

        return rv;
    }

    private static SparseIntArray getMaskedMap(JSONArray maskedLaneInfo)
    {
        SparseIntArray rv = new SparseIntArray();

        if (maskedLaneInfo == null)
            return rv;

        try 
        {
            for (int i = 0; i < maskedLaneInfo.length(); ++i)
            {
                int maskedLane = maskedLaneInfo.getInt(i);
                // Each entry packs a lane index above 9 flag bits, e.g. 1025 = (2 << 9) | 1 puts
                // flags 1 under lane 2.
                rv.put(maskedLane >> 9, maskedLane & ( (1 << 9) - 1));
            }
        } catch(JSONException e )
        {
            e.printStackTrace();
        }

        return rv;
    }
}
