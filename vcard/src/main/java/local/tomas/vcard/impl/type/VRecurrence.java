/*
 * Reads and writes recurrence rules such as "W2 MO WE #3". createFromString strips any trailing
 * timestamp as the end date. It then reads the type letters, the interval, a type-specific list
 * and an optional "#n", and requires the text to be used up. A ParsingSource cursor carries the
 * position through the shared integer and timestamp formats. The parsed rule is stored in a
 * Recurrence, mostly as bitmasks, and serializeToString writes it back in ascending bit order.
 */
package local.tomas.vcard.impl.type;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import local.tomas.vcard.VCardException;

/**
 * vCard type class for recurrence-type
 */
public class VRecurrence extends VDateBase {

	/**
	 * Shared, and written and read in UTC with a literal Z; callers lock on it.
	 */
	private static final DateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
	static {
		timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	/**
	 * Anchored to the end of the text, so find() picks up only a timestamp that closes the rule;
	 * the Z is optional.
	 */
	private static final Pattern timestampPattern = Pattern.compile("\\d{8}T\\d{6}Z?$");
	/**
	 * Shared across threads; getInt locks it because parsing moves the caller's ParsePosition.
	 */
	private static final NumberFormat integerFormat = NumberFormat.getIntegerInstance(Locale.ENGLISH);
	/**
	 * A list index is the weekday's bit number: SU is 0 and SA is 6.
	 */
	private static final List<String> weekdayAbbreviations = Arrays.asList(new String[] { "SU","MO","TU","WE","TH","FR","SA" });

	public enum RecurrenceType
	{
	    DAILY, WEEKLY, MONTHLYBYPOS, MONTHLYBYDAY, YEARLYBYDAY, YEARLYBYMONTH;
	}

	/**
	 * Fields used depend on type: weekdayMask for WEEKLY, occurrences plus weekdays for
	 * MONTHLYBYPOS, monthday masks for MONTHLYBYDAY, daylist for YEARLYBYDAY and monthMask for
	 * YEARLYBYMONTH.
	 */
	public static class Recurrence
	{
		RecurrenceType type;

		int interval;
		/**
		 * Null when the rule had no "#n" part; serialization then omits it.
		 */
		Integer duration;

		int weekdayMask; // bit 0->SU to 6->SA
		int monthdayMask; // bit 0->'last'; 1->1 to 31->31
		int monthdayPlusMask; // bit 0->'last'; 1->1 to 31->31; positive offsets
		int monthdayMinusMask; // bit 0->'last'; 1->1 to 31->31; negative offsets
		int monthMask; // bit 0->January to 11->December
		short occurrencePlus; // bit 0->1st ... 4->5th
		short occurrenceMinus; // bit 0->1st ... 4->5th
		/**
		 * A HashSet, so serialization writes year days in set order, not in input order.
		 */
		Set<Integer> daylist = new HashSet<Integer>();
		Timestamp endDate;

		public Recurrence()
		{
		}


		public Integer getDuration() {
			return duration;
		}

		public void setDuration(Integer duration) {
			this.duration = duration;
		}


		public Timestamp getEndDate() {
			return endDate;
		}

		public void setEndDate(Timestamp endDate) {
			this.endDate = endDate;
		}

		public int getInterval() {
			return interval;
		}

		public void setInterval(int interval) {
			this.interval = interval;
		}

		public RecurrenceType getType() {
			return type;
		}

		public void setType(RecurrenceType type) {
			this.type = type;
		}

		
		/**
		 * Returns 0-based weekday indices, with 0 for SU.
		 */
		public Set<Integer> getWeekdays()
		{
			Set<Integer> weekdays = new HashSet<Integer>();
			for (int i=0; i<7; i++)
			{
				if ((weekdayMask & (1<<i)) != 0)
					weekdays.add(i);
			}
			return weekdays;
		}
		
		public void addWeekday(int weekday)
		{
			weekdayMask |= (1 << weekday);
		}
		
		/**
		 * Converts bits back to 1-based months; a mask of 0b101 gives {1, 3}.
		 */
		public Set<Integer> getMonths()
		{
			Set<Integer> months = new HashSet<Integer>();
			for (int i=0; i<12; i++)
			{
				if ((monthMask & (1<<i)) != 0)
					months.add(i+1);
			}
			return months;
		}
		
		/**
		 * Takes months 1 to 12; month 1 sets bit 0.
		 */
		public void addMonth(int month)
		{
			monthMask |= (1 << (month-1));
		}

		public Set<Integer> getYearDays()
		{
			return daylist;
		}
		
		public void addYearDay(int day)
		{
			daylist.add(day);
		}

		/**
		 * Key 0 stands for the last day (LD). Days 1-31 map to '+', '-' or ' ', and '+' is
		 * reported when both sign bits are set.
		 */
		public Map<Integer,Character> getMonthdays()
		{
			Map<Integer,Character> md = new HashMap<Integer,Character>();
			
			if ((monthdayMask & 1) != 0)
				md.put(0, ' ');
			for (int i=1; i<=31; i++)
			{
				int mask = (1 << i);
				if ((monthdayMask & mask) != 0)
				{
					char v = ' ';
					if ((monthdayPlusMask & mask) != 0)
						v = '+';
					else if ((monthdayMinusMask & mask) != 0)
						v = '-';
					md.put(i,v);
				}
			}
			return md;
		}
		
		/**
		 * A sign other than '+' or '-' sets only the day bit.
		 */
		public void addMonthday(int day,char sign)
		{
			int mask = (1 << day);
			monthdayMask |= mask;
			if (sign == '+')
				monthdayPlusMask |= mask;
			if (sign == '-')
				monthdayMinusMask |= mask;
		}

		/**
		 * Positive positions are reported first, so one set in both masks appears only as
		 * positive; occurrencePlus 0b101 gives {1, 3}.
		 */
		public Set<Integer> getOccurrences()
		{
			Set<Integer> occ = new HashSet<Integer>();
			for (int i=0; i<5; i++)
			{
				int mask = (1 << i);
				if ((occurrencePlus & mask) != 0)
					occ.add(i+1);
				else if ((occurrenceMinus & mask) != 0)
					occ.add(-(i+1));
			}
			return occ;
		}
		
		/**
		 * A negative value uses the minus mask; -2 sets bit 1 of occurrenceMinus.
		 */
		public void addOccurrence(int occ)
		{
			if (occ > 0)
				occurrencePlus |= (1 << (occ-1));
			else
				occurrenceMinus |= 1 << ((-occ)-1);
		}
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer("Recurrence{");
			sb.append("type=").append(String.valueOf(type));
			sb.append(",interval=").append(interval);
			sb.append(",duration=").append(duration);
			sb.append(",weekdayMask=").append(Integer.toBinaryString(weekdayMask));
			sb.append(",monthdayMask=").append(Integer.toBinaryString(monthdayMask));
			sb.append(",monthdayPlusMask=").append(Integer.toBinaryString(monthdayPlusMask));
			sb.append(",monthdayMinusMask=").append(Integer.toBinaryString(monthdayMinusMask));
			sb.append(",monthMask=").append(Integer.toBinaryString(monthMask));
			sb.append(",occurrencePlus=").append(occurrencePlus);
			sb.append(",occurrenceMinus=").append(occurrenceMinus);
			sb.append(",daylist={");
			for (Integer day : daylist)
				sb.append(' ').append(day);
			sb.append("}");
			sb.append(",endDate=").append(String.valueOf(endDate));
			return sb.append('}').toString();
		}
	}

	/**
	 * The ParsePosition is the single cursor; getInt and getTimestamp advance it in place through
	 * the shared formats.
	 */
	private static class ParsingSource
	{
		private String str;
		private ParsePosition pos;
		
		public ParsingSource(String str)
		{
			this.str = str;
			pos = new ParsePosition(0);
		}
		
		public boolean eos()
		{
			return pos.getIndex() >= str.length();
		}

		/**
		 * Throws at end of text, so callers check eos() first.
		 */
		public char peek()
		{
			return str.charAt(pos.getIndex());
		}

		public char getChar()
		{
			char ch = peek();
			pos.setIndex(pos.getIndex()+1);
			return ch;
		}
		
		/**
		 * Clamps to the remaining text, so a lone trailing "L" yields "L" and fails the LD check.
		 */
		public String getString(int length)
		{
			int i = pos.getIndex();
			if (i+length > str.length())
				length = str.length() - i;
			pos.setIndex(i+length);
			return str.substring(i,i+length);
		}
		
		/**
		 * Parses digits from the cursor and stops at the first non-digit; for "2 MO" it returns 2
		 * and leaves the cursor on the space. No digits gives null, which becomes an exception.
		 */
		public int getInt() throws VCardException
		{
			Number n;
			synchronized (integerFormat) {
				n = integerFormat.parse(str,pos);
			}
			if (n == null)
				throw new VCardException("number expected: "+str);
			return n.intValue();
		}
		
		public void skipSpaces()
		{
			while (!eos() && Character.isSpaceChar(peek()))
				getChar();
		}
		
		public Timestamp getTimestamp()
		{
			return new Timestamp(timestampFormat.parse(str,pos).getTime());
		}
	}
	
    public VRecurrence() {
	}

	@Override
	protected Object createFromString(String str) throws ParseException,VCardException 
	{
		// Empty text gives a null value.
		if (str.length() == 0)
			return null;
		
		Recurrence r = new Recurrence();

		Matcher matcher = timestampPattern.matcher(str);
		
		// a trailing timestamp is the end date
		if (matcher.find())
		{
			String end = matcher.group();
			// Only the Z form uses the shared UTC format. The other form gets a fresh format in
			// the JVM default zone.
			synchronized (timestampFormat) {
				// An end date without the Z is in local time.
				r.endDate = new Timestamp(end.endsWith("Z") ? timestampFormat.parse(end).getTime()
						: new SimpleDateFormat("yyyyMMdd'T'HHmmss").parse(end).getTime());
			}
			// The rule is the text before the timestamp; the space before it is consumed by the
			// final skipSpaces.
			str = str.substring(0,matcher.start());
		}

		ParsingSource ps = new ParsingSource(str);
		switch (ps.getChar())
		{
		case 'D':
			// D1
			r.type = RecurrenceType.DAILY;
			r.interval = ps.getInt();
			break;
			
		case 'W':
			// W2 MO WE
			// two weeks
			r.type = RecurrenceType.WEEKLY;
			r.interval = ps.getInt();
			ps.skipSpaces();
			// Reads two-letter codes while an upper-case letter follows; "W2 MO WE" sets bits 1
			// and 3, giving weekdayMask 0b1010.
			while (!ps.eos() && Character.isUpperCase(ps.peek()))
			{
				// SU MO TU WE TH FR SA
				String abbrev = ps.getString(2);
				int wd = weekdayAbbreviations.indexOf(abbrev);
				if (wd < 0)
					throw new VCardException("Unknown day of week: "+abbrev);
				r.weekdayMask |= (1 << wd);
				ps.skipSpaces();
			}
			break;
			
		case 'M':
			switch (ps.getChar())
			{
			case 'P':
				// MP2 1+ SU #3
				// two months, first sunday
				r.type = RecurrenceType.MONTHLYBYPOS;
				r.interval = ps.getInt();
				ps.skipSpaces();
				// Positions come before weekdays. In "MP2 1+ SU", 1+ sets occurrencePlus bit 0 and
				// SU sets weekdayMask bit 0. A space may sit between a number and its sign.
				while (!ps.eos() && Character.isDigit(ps.peek()))
				{
					// 1+, 1-, 2+ etc.
					int n = ps.getInt();
					if (n <= 0 || n > 5)
						throw new VCardException("occurrence out of range: "+n);
					ps.skipSpaces();
					char sign = ps.getChar();
					if (sign == '+')
						r.occurrencePlus |= (1 << (n - 1));
					else if (sign == '-')
						r.occurrenceMinus |= (1 << (n - 1));
					else
						throw new VCardException("bad sign "+sign);
					ps.skipSpaces();
				}
				while (!ps.eos() && Character.isUpperCase(ps.peek()))
				{
					// SU MO TU WE TH FR SA
					String abbrev = ps.getString(2);
					int wd = weekdayAbbreviations.indexOf(abbrev);
					if (wd < 0)
						throw new VCardException("Unknown day of week: "+abbrev);
					r.weekdayMask |= (1 << wd);
					ps.skipSpaces();
				}
				break;
			case 'D':
				// MD2 1 2+ 5- LD
				r.type = RecurrenceType.MONTHLYBYDAY;
				r.interval = ps.getInt();
				ps.skipSpaces();
				// Numbers with an attached sign and LD are accepted in any order. Any other
				// character ends the loop and, unless it starts "#n", is rejected at the end
				// check.
				while (!ps.eos())
				{
					char ch = ps.peek();
					if (Character.isDigit(ch))
					{
						int day = ps.getInt();
						if (day < 1 || day > 31)
							throw new VCardException("bad day "+day);
						// The day number is replaced by its bit; "15-" sets bit 15 in both
						// monthdayMask and monthdayMinusMask.
						day = (1 << day);
						r.monthdayMask |= day;
						if (!ps.eos())
						{
							ch = ps.peek();
							if (ch == '+')
							{
								r.monthdayPlusMask |= day;
								ps.getChar();
							}
							else if (ch == '-')
							{
								r.monthdayMinusMask |= day;
								ps.getChar();
							}
						}
					}
					else if (ch == 'L')
					{
						// LD
						String ld = ps.getString(2);
						if (!"LD".equals(ld))
							throw new VCardException("bad format: "+ld);
						r.monthdayMask |= 1;
					}
					else
						break;
					ps.skipSpaces();
				}
				break;
			default:
				throw new VCardException("bad recurrence type: "+str);
			}
			break;
			
		case 'Y':
			switch (ps.getChar())
			{
			case 'D':
				// YD1 123 145
				r.type = RecurrenceType.YEARLYBYDAY;
				r.interval = ps.getInt();
				ps.skipSpaces();
				// Day-of-year values must be 1 to 366; duplicates collapse in the set.
				while (!ps.eos() && Character.isDigit(ps.peek()))
				{
					int day = ps.getInt();
					if (day < 1 || day > 366)
						throw new VCardException("bad day "+day);
					r.daylist.add(day);
					ps.skipSpaces();
				}
				break;
			case 'M':
				// YM1 2 4
				r.type = RecurrenceType.YEARLYBYMONTH;
				r.interval = ps.getInt();
				ps.skipSpaces();
				// Months 1 to 12 map to bits 0 to 11; "YM1 2 4" gives monthMask 0b1010.
				while (!ps.eos() && Character.isDigit(ps.peek()))
				{
					int month = ps.getInt();
					if (month < 1 || month > 12)
						throw new VCardException("bad month "+month);
					r.monthMask |= (1 << (month-1));
					ps.skipSpaces();
				}
				break;
			default:
				throw new VCardException("bad recurrence type: "+str);
			}
			break;

		default:
			throw new VCardException("bad recurrence type: "+str);
		}

		ps.skipSpaces();

		// The optional "#n" after the lists fills duration.
		if (!ps.eos() && ps.peek() == '#')
		{
			ps.getChar();
			r.duration = ps.getInt();
			ps.skipSpaces();
		}

		// Any text still unread means the rule is malformed.
		if (!ps.eos())
			throw new VCardException("bad recurrence : "+str);

		return r;
	}

    /**
     * Writes the type code and interval, then the list in ascending bit order, then " #n", then
     * the end date. With a null type, only the duration and end date are written.
     */
    @Override
	protected String serializeToString(Object obj) 
    {
		Recurrence r = (Recurrence) obj;

		StringBuffer sb = new StringBuffer();
		if (r.type == RecurrenceType.DAILY)
		{
			sb.append('D');
			sb.append(r.interval);
		}
		else if (r.type == RecurrenceType.WEEKLY)
		{
			sb.append('W');
			sb.append(r.interval);
			for (int i=0; i<7; i++)
			{
				if ((r.weekdayMask & (1 << i)) != 0)
					sb.append(" ").append(weekdayAbbreviations.get(i));
			}
		}
		else if (r.type == RecurrenceType.MONTHLYBYDAY)
		{
			sb.append("MD");
			sb.append(r.interval);
			// LD is written before the numbered days; parsing accepts it anywhere in the list.
			if ((r.monthdayMask & 1) != 0)
				sb.append(" LD");
			for (int i=1; i<=31; i++)
			{
				if ((r.monthdayMask & (1 << i)) != 0)
				{
					sb.append(" ").append(i);
					if ((r.monthdayPlusMask & (1 << i)) != 0)
						sb.append("+");
					else if ((r.monthdayMinusMask & (1 << i)) != 0)
						sb.append("-");
				}
			}
		}
		else if (r.type == RecurrenceType.MONTHLYBYPOS)
		{
			sb.append("MP");
			sb.append(r.interval);
			// If a position is in both masks, only the '+' form is written.
			for (int i=0; i<5; i++)
			{
				if ((r.occurrencePlus & (1 << i)) != 0)
					sb.append(" ").append(i+1).append("+");
				else if ((r.occurrenceMinus & (1 << i)) != 0)
					sb.append(" ").append(i+1).append("-");
			}
			for (int i=0; i<7; i++)
			{
				if ((r.weekdayMask & (1 << i)) != 0)
					sb.append(" ").append(weekdayAbbreviations.get(i));
			}
		}
		else if (r.type == RecurrenceType.YEARLYBYDAY)
		{
			sb.append("YD");
			sb.append(r.interval);
			for (Integer day : r.daylist)
				sb.append(" ").append(day);
		}
		else if (r.type == RecurrenceType.YEARLYBYMONTH)
		{
			sb.append("YM");
			sb.append(r.interval);
			for (int i=0; i<12; i++)
			{
				if ((r.monthMask & (1 << i)) != 0)
					sb.append(" ").append(i+1);
			}
		}

		if (r.duration != null)
			sb.append(" #").append(r.duration);

		// The end date is written in UTC with Z even when it was read in local form, so reparsing
		// gives the same instant.
		if (r.endDate != null)
			synchronized (timestampFormat) {
				sb.append(" ").append(timestampFormat.format(r.endDate));
			}
		
		return sb.toString();
	}

	/**
	 * Overrides the Calendar type declared by VDateBase, because values here are Recurrence
	 * objects.
	 */
	@Override
	public Class getType() {
		return Recurrence.class;
	}
}
