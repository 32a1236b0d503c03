/*
 * Holds a component name, a long time and a float weight in final fields; the string constructor
 * parses a flattened component name, and equals, hashCode and toString all use the same three
 * fields.
 */
package com.mivorio.dev283381.app336264;

import android.content.ComponentName;

import java.math.BigDecimal;

public final class ComponentWeight {
	final public ComponentName activity;
	final public long time;
	final public float weight;

	public ComponentWeight(ComponentName activity, long time, float weight)
	{
		this.activity = activity;
		this.time = time;
		this.weight = weight;
	}

	public ComponentWeight(String activity, long time, float weight)
	{
		// unflattenFromString returns null for a malformed string, leaving activity null, which
		// equals and hashCode handle.
		this(ComponentName.unflattenFromString(activity), time, weight);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}

		if (obj == null)
		{
			return false;
		}

		if (getClass() != obj.getClass())
		{
			return false;
		}

		final ComponentWeight cw = (ComponentWeight) obj;
		if (this.activity == null)
		{
			if (cw.activity != null)
			{
				return false;
			}
		}
		else if (!this.activity.equals(cw.activity))
		{
			return false;
		}

		if (this.time != cw.time)
		{
			return false;
		}
		else if (Float.floatToIntBits(this.weight) != Float.floatToIntBits(cw.weight))
		{
			return false;
		}

		return true;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.activity == null) ? 0 : this.activity.hashCode());
		// Folds the high 32 bits of time into the low ones.
		result = prime * result + (int) (this.time ^ (this.time >>> 32));
		result = prime * result + Float.floatToIntBits(this.weight);
		return result;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("[");
		sb.append("; activity:").append(this.activity);
		sb.append("; time:").append(this.time);
		// BigDecimal prints the float's exact binary value, so 0.1f shows as
		// 0.100000001490116119384765625.
		sb.append("; weight:").append(new BigDecimal(this.weight));
		sb.append("]");

		return sb.toString();
	}
}
