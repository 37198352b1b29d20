/*
 * Serializable record of a route between two named points, holding their coordinates, transport
 * modes, calculation type, operators and the isDep flag; the getters join the names and format
 * each point as text.
 */
package pt.dravalor.transporlis2;

import java.io.Serializable;

public class Percursos implements Serializable
{
	int Id;
	String Nome1;
	String Nome2;
	Double Lat1;
	Double Lon1;
	Double Lat2;
	Double Lon2;
	String TransportModes;
	int CalcType;
	String Ops;
	boolean isDep;

	public Percursos(int id,
					 String nome1,
					 String nome2,
					 Double lat1,
					 Double lon1,
					 Double lat2,
					 Double lon2,
					 String transportModes,
					 int calcType,
					 String ops,
					 boolean isDep)
	{
		this.Id = id;
		this.Nome1 = nome1;
		this.Nome2 = nome2;
		this.Lat1 = lat1;
		this.Lon1 = lon1;
		this.Lat2 = lat2;
		this.Lon2 = lon2;
		this.TransportModes = transportModes;
		this.CalcType = calcType;
		this.Ops = ops;
		this.isDep = isDep;
	}

	public Percursos()
	{
	}

	/**
	 * Example: Nome1 Rossio and Nome2 Belém give "Rossio - Belém"; a null name prints as "null".
	 */
	public String getNome(){
		return this.Nome1 + " - " + this.Nome2;
	}
	/**
	 * Lat and Lon are boxed Doubles, so 38.7 and -9.1 give "[38.7,-9.1]", and an unset pair gives
	 * "[null,null]".
	 */
	public String getCoords1(){
		return "[" + this.Lat1 + "," + this.Lon1 +"]";
	}
	public String getCoords2(){
		return "[" + this.Lat2 + "," + this.Lon2 +"]";
	}
}
