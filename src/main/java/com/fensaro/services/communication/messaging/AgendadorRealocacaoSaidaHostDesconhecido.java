package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe responsável por realizar o gerenciamento de um agendador de tarefa que 
 * irá atuar no realocamento dos arquivos de mensagens que não puderem ser enviados
 * por falta do host de destino. 
 *
 */
public class AgendadorRealocacaoSaidaHostDesconhecido {

	private static ScheduledExecutorService scheduler;
	private static ScheduledFuture<?> scheduleAtFixedRate;
	private static AgrupamentoFilasDeMensagens agrupamentoSaida;

	/**
	 * Matches names whose host is already an IPv4 address written with underscores, followed by
	 * '#' and a port, e.g. "10_0_0_1#5000". Only names that contain '#' and fail this pattern are
	 * resolved again.
	 */
	private static String FILA_COM_ENDERECO_IP = "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])_){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])#[0-9]+$";
	
	private static final Logger LOGGER = LoggerFactory.getLogger(AgendadorRealocacaoSaidaHostDesconhecido.class);	

	/**
	 * Inicialização da classe, inicializa o agendador de tarefas.
	 * 
	 * @param filaSaida 
	 * 		   - A fila de saída de mensagens
	 */	
	public  synchronized static void  init(AgrupamentoFilasDeMensagens filaSaida){
		
		// Repeated calls do nothing; the first filaSaida is kept and later ones are ignored.
		if (scheduler == null ){
	
			agrupamentoSaida = filaSaida;			
			
			scheduler = Executors.newSingleThreadScheduledExecutor();
			// The first run is one hour after init, then one every hour. The single thread keeps
			// runs from overlapping.
			scheduleAtFixedRate = scheduler.scheduleAtFixedRate(doMonitor(), 60, 60, TimeUnit.MINUTES);
			
			LOGGER.info("Processo de verificação de filas de hosts inválidos agendado para '{}'", filaSaida.getDirBase());		
		}

	}
	
	/**
	 * Cancela o agendamento da tarefa e encerra a thread do agendador
	 * 
	 */
	public synchronized static void finalizar(){
		if (scheduleAtFixedRate != null){
			// cancel(false) lets a run already in progress finish. The scheduler is shut down and
			// cleared, so its thread ends and a later init schedules again.
			scheduleAtFixedRate.cancel(false);
			scheduler.shutdown();
			scheduler = null;
			scheduleAtFixedRate = null;
		}
	}
	
	/**
	 * Cria a tarefa a ser agendada
	 * 
	 */
	@SuppressWarnings("unchecked")
	private static Runnable doMonitor() {
		return new Runnable() {
			@Override
			public void run() {

				LOGGER.info("Executando processo de verificação de filas de hosts inválidos...");
				Enumeration filas = agrupamentoSaida.buscarListaFilasDisponiveis(); 

				if (filas.hasMoreElements()) {

					// The enumeration is a copy held in a Vector, so merging queues while
					// iterating does not disturb it.
					while (filas.hasMoreElements()) {
						String nomeOriginal = (String) filas.nextElement();

						// Se o pattern da fila é diferente do padrão de fila
						// com IP
						// a fila deve conter um host que precisa ser
						// verificado
						if (nomeOriginal.contains("#") && !Pattern.matches(FILA_COM_ENDERECO_IP ,nomeOriginal)) {
							
							// separando o host da porta do serviço
							// Splits at the first '#', so "server#7000" gives host "server" and
							// port "7000".
							int indiceSepardor = nomeOriginal.indexOf('#');
							String hostServico = nomeOriginal.substring(0, indiceSepardor);
							String portaServico = nomeOriginal.substring(indiceSepardor + 1);

							try {
								
								// Tentando identificar o Host do serviço
								String ipServico = InetAddress.getByName(hostServico).getHostAddress();
	
								Servico servicoAtual = new Servico(new Host(ipServico), portaServico);
	
								String nomeDestino = ControladorDeMensagens.servicoToNomeFila(servicoAtual);
	
								// Once the host resolves, its messages move into the queue named
								// after the IP-based service. An UnknownHostException leaves the
								// queue untouched for the next hourly run.
								agrupamentoSaida.mergeFila(nomeOriginal, nomeDestino);								
								
							} catch (UnknownHostException e) {
								LOGGER.info("O host para a fila de saída '{}' ainda não foi resolvido!", nomeOriginal);
							} catch (Exception e) {
								LOGGER.info("Ocorreu um erro ao executar a verificação de filas de hosts inválidos", e);
							}
						}

					}
				} else {
					LOGGER.info("O Processo de verificação de filas de hosts inválidos não encontrou filas aptas para verificação.");
				}
			}
		};
	}
}
