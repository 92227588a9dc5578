/*
 * Holds a row of numbers matched by position and combines rows in place. Copy replaces the
 * contents, Add sums position by position, Div divides each entry, and Min and Max keep the
 * smaller or larger entry at each position. Add, Min and Max copy the other row when this one is
 * empty, and they skip any position where either side is null.
 */
package com.quarorix.liblabclient.domain.sample;

import java.util.ArrayList;

@Deprecated
public class DataSample extends ArrayList<Number>
{
    /**
     * Width in seconds of one sample bucket. DataSampleCluster.SampleStart floors timestamps to
     * multiples of it, so 1000 becomes 900 and an hour holds 12 buckets.
     */
    public static Long SAMPLE_RANGE = 300L;

    public void Copy(DataSample cOther)
    {
        this.clear();

        for(Number cNumber : cOther)
        {
            this.add(cNumber);
        }
    }

    public void Add(DataSample cOther)
    {
        if(cOther.size() != 0)
        {
            if(this.size() == 0)
            {
                this.Copy(cOther);
            }
            else
            {
                // Positions are matched by index up to cOther's length, so this row must hold at
                // least that many entries. Each sum is stored as a Double.
                for(int iIndex = 0; iIndex < cOther.size(); iIndex++)
                {
                    Number cNumberOther = cOther.get(iIndex);
                    Number cNumberThis = this.get(iIndex);

                    if(cNumberOther != null && cNumberThis != null)
                    {
                        this.set(iIndex, cNumberThis.doubleValue() + cNumberOther.doubleValue());
                    }
                }
            }
        }
    }

    public void Div(Double dValue)
    {
        for(int iIndex = 0; iIndex < this.size(); iIndex++)
        {
            if(this.get(iIndex) != null)
            {
                Double cNumberThis = this.get(iIndex).doubleValue();
                this.set(iIndex, cNumberThis / dValue);
            }
        }
    }

    private void MinMax(DataSample cOther, Boolean bMin)
    {
        if(cOther.size() != 0)
        {
            if(this.size() == 0)
            {
                this.Copy(cOther);
            }
            else
            {
                for(int iIndex = 0; iIndex < cOther.size(); iIndex++)
                {
                    Number cNumberOther = cOther.get(iIndex);
                    Number cNumberThis = this.get(iIndex);

                    if(cNumberOther != null && cNumberThis != null)
                    {
                        Boolean bIsMin = cNumberOther.doubleValue() < cNumberThis.doubleValue();

                        // bIsMin is false on ties, so Max replaces an equal value and Min keeps
                        // it. For example, this 5 against other 3 gives 3 for Min and keeps 5 for
                        // Max.
                        if((bMin && bIsMin) || (!bMin && !bIsMin))
                        {
                            this.set(iIndex, cNumberOther);
                        }
                    }
                }
            }
        }
    }

    public void Min(DataSample cOther) { this.MinMax(cOther, true); }
    public void Max(DataSample cOther) { this.MinMax(cOther, false); }
}
